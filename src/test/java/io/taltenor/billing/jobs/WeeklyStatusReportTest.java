package io.taltenor.billing.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.billing.config.SchedulingConfiguration;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.scheduling.config.ScheduledTaskHolder;

/**
 * Weekly Freemium status report: built from the Freemium subscriptions that Chargebee holds, the active ones attached
 * as CSV; outside production and staging there is no mailer and the e-mail is logged. Only production schedules it, and
 * only sandbox, staging and production schedule the banner jobs.
 */
@ExtendWith(OutputCaptureExtension.class)
class WeeklyStatusReportTest extends JobsTestBase {

    @Autowired
    SchedulingConfiguration scheduling;

    @Autowired
    ScheduledTaskHolder scheduledTaskHolder;

    @Test
    void weeklyScheduleLogsTheReportEmailWithTheActiveSubscriptionsCsv(CapturedOutput output) {
        newSelfServiceSubscription(FREEMIUM);

        // Released first so a lock left by an earlier run does not hold back this direct call.
        releaseLock("FreemiumWeeklyStatus");
        scheduling.selfServiceSubscriptionFreemiumWeeklyStatus();

        assertThat(output.getOut()).contains("Configured in LOG-ONLY mode.  Email that would have been sent");
        // lastIndexOf takes the most recently logged e-mail, since the captured output may hold
        // earlier ones.
        String email = output.getOut().substring(output.getOut().lastIndexOf("Email that would have been sent"));
        assertThat(email).contains("subject='Weekly subscription status'", "billing-reports@taltenor.io",
                "plan <b>Taltenor-Freemium</b>", "name='active_subscriptions_" + LocalDate.now(ZoneOffset.UTC) + ".csv'");
        // The count is read from the HTML body. It is only checked to be positive because
        // Chargebee also holds Freemium subscriptions made by other tests.
        Matcher active = Pattern.compile("Active subscriptions</td><td>(\\d+)").matcher(email);
        assertThat(active.find()).isTrue();
        assertThat(Integer.parseInt(active.group(1))).isPositive();
    }

    @Test
    void weeklyReportsAndBannerJobsAreNotScheduledInDevelopment() {
        // Runnable.toString names the scheduled method. isNotEmpty keeps the noneMatch from
        // passing on an empty list.
        assertThat(scheduledTaskHolder.getScheduledTasks()).extracting(task -> task.getTask().getRunnable().toString())
                .isNotEmpty().noneMatch(task -> task.endsWith("WeeklyStatus") || task.contains("BannerSchedulingConfiguration"));
    }
}
