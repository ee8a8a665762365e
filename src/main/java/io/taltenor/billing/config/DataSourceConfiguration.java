/*
 * Builds the pooled MySQL data source for the billing database and wires the other database-backed
 * beans onto it: a general repository, a lock provider on the SchedulerLock table, a transaction
 * manager, and the Spring Batch repository, explorer, launcher, operator and job registry. The
 * data source bean is skipped under the test profile, so there the other beans take whatever
 * DataSource the context supplies. The batch beans call transactionManager(dataSource) and
 * jobRepository(dataSource) directly, and these calls go through Spring's configuration proxy, so
 * they resolve to the container's single beans rather than building new ones.
 */
package io.taltenor.billing.config;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import io.taltenor.common.util.jdbc.GeneralDatabaseRepository;

import java.beans.PropertyVetoException;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import net.javacrumbs.shedlock.core.LockProvider;
import net.javacrumbs.shedlock.provider.jdbctemplate.JdbcTemplateLockProvider;

import org.springframework.batch.core.configuration.JobRegistry;
import org.springframework.batch.core.configuration.support.JobRegistryBeanPostProcessor;
import org.springframework.batch.core.configuration.support.MapJobRegistry;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.explore.support.JobExplorerFactoryBean;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.launch.JobOperator;
import org.springframework.batch.core.launch.support.SimpleJobOperator;
import org.springframework.batch.core.launch.support.TaskExecutorJobLauncher;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.support.JobRepositoryFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.util.StringUtils;

@Slf4j
@EnableTransactionManagement
@Configuration
public class DataSourceConfiguration {

    @Bean("dataSource")
    @Profile("!test")
    public DataSource sqlDataSource(Environment environment) throws PropertyVetoException, SQLException {

        ComboPooledDataSource dataSource = new ComboPooledDataSource();

        dataSource.setDataSourceName( "billingDataSource" );
        String databaseName = "billing";
        final String dbHost = environment.getRequiredProperty("io.taltenor.billing.db.host");
        final String dbPort = environment.getRequiredProperty("io.taltenor.billing.db.port");
        final String dbUrl = "jdbc:mysql://" + dbHost + ":" + dbPort + "/" + databaseName + "?sslMode=PREFERRED";
        dataSource.setDriverClass("com.mysql.cj.jdbc.Driver");
        dataSource.setJdbcUrl(dbUrl );
        dataSource.setUser( environment.getRequiredProperty("io.taltenor.billing.db.username")); // mysql user
        // The environment variable wins whenever it is set and non-empty.
        String password = System.getenv("MYSQL_PASS");
        String sourcedFrom = "MYSQL_PASS host environment variable";
        // The property fallback applies only when the variable is missing or empty and either the
        // development or the test profile is active; in any other profile the password is left as
        // the variable gave it.
        if (!StringUtils.hasLength(password) && environment.acceptsProfiles(Profiles.of("development","test")) ) { // when in local development mode, look in application/config properties
            password = environment.getRequiredProperty("io.taltenor.billing.db.password");
            sourcedFrom = "io.taltenor.billing.db.password application/config properties";
        }
        dataSource.setPassword( password ); // mysql password
        // Logs where the password came from, never the password itself.
        log.info("{} DataSource configured to connect to {} with user {} and password obtained from {}",
                dataSource.getDataSourceName(), dataSource.getJdbcUrl(), dataSource.getUser(), sourcedFrom);
        // The pool starts at 3 connections, grows 3 at a time and never drops below 3 or above 30.
        dataSource.setInitialPoolSize(3);
        dataSource.setAcquireIncrement(3);
        dataSource.setMinPoolSize(3);
        dataSource.setMaxPoolSize(30);
        dataSource.setNumHelperThreads(20);
        dataSource.setAcquireRetryAttempts(30);             //retry connections up to a sum of 1 min
        dataSource.setAcquireRetryDelay(2000);              //2 seconds between retry attempts
        // c3p0 counts this in seconds, so each connection is retired after about 16.7 hours,
        // whether idle or not.
        dataSource.setMaxConnectionAge(60000);
        dataSource.setMaxIdleTime(3600);                    //60 minutes
        dataSource.setMaxIdleTimeExcessConnections(300);    //5 minutes
        dataSource.setIdleConnectionTestPeriod(3600);       //60 minutes
        dataSource.setTestConnectionOnCheckout(true);       //test the connection and deliver a fresh one
        // Opening and closing one connection here makes startup fail on a bad URL or bad
        // credentials; with the retry settings above this can block for about 30 × 2 s = 60 s
        // before it gives up.
        dataSource.getConnection().close();
        return dataSource;
    }

    @Bean
    public GeneralDatabaseRepository generalDatabaseRepository(DataSource sqlDataSource) {
        return new GeneralDatabaseRepository(sqlDataSource);
    }

    @Bean
    public LockProvider lockProvider(DataSource dataSource) {

        // usingDbTime takes lock timestamps from the database clock, so instances whose own clocks
        // differ still agree on when a lock expires; the column names must match the SchedulerLock
        // table.
        return new JdbcTemplateLockProvider(
                JdbcTemplateLockProvider.Configuration.builder()
                        .withTableName("SchedulerLock")
                        .withColumnNames(
                                new JdbcTemplateLockProvider.ColumnNames("taskName", "lockUntil", "lockedAt", "lockedBy")
                            )
                        .withJdbcTemplate(new JdbcTemplate(dataSource))
                        .usingDbTime()
                        .build()
        );

    }

    @Bean
    public PlatformTransactionManager transactionManager(final DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public JobOperator jobOperator(final JobLauncher jobLauncher, final JobRepository jobRepository, final JobRegistry jobRegistry,
                                   final JobExplorer jobExplorer) {
        // The operator needs all four collaborators set; it looks up jobs by name in the registry
        // and launches them through the launcher.
        SimpleJobOperator jobOperator = new SimpleJobOperator();

        jobOperator.setJobLauncher(jobLauncher);
        jobOperator.setJobRepository(jobRepository);
        jobOperator.setJobRegistry(jobRegistry);
        jobOperator.setJobExplorer(jobExplorer);

        return jobOperator;
    }

    @Bean
    public JobExplorer jobExplorer(final DataSource dataSource) throws Exception {
        JobExplorerFactoryBean bean = new JobExplorerFactoryBean();
        bean.setDataSource(dataSource);
        // BATCH_ must match the prefix the job repository writes with, or the explorer reads empty
        // or missing tables.
        bean.setTablePrefix("BATCH_");
        bean.setTransactionManager(transactionManager(dataSource));
        bean.setJdbcOperations(new JdbcTemplate(dataSource));
        // The factory bean is built by hand, not by the container, so afterPropertiesSet must run
        // here before getObject returns a usable explorer.
        bean.afterPropertiesSet();

        return bean.getObject();
    }

    /**
     * Custom <JobLauncher>
     */
    @Bean
    public JobLauncher jobLauncher(final DataSource dataSource) throws Exception {
        // No task executor is set, so afterPropertiesSet falls back to a synchronous one and a
        // launch returns only after the job has finished.
        TaskExecutorJobLauncher jobLauncher = new TaskExecutorJobLauncher();

        // Through the configuration proxy this is the same repository bean the rest of the context
        // uses.
        jobLauncher.setJobRepository(jobRepository(dataSource));
        jobLauncher.afterPropertiesSet();

        return jobLauncher;
    }

    @Bean
    public JobRepository jobRepository(final DataSource dataSource) throws Exception {
        JobRepositoryFactoryBean factory = new JobRepositoryFactoryBean();

        factory.setDataSource(dataSource);
        factory.setTransactionManager(transactionManager(dataSource));
        // As with the explorer, the factory must be initialised by hand before getObject.
        factory.afterPropertiesSet();

        return factory.getObject();
    }

    @Bean
    public JobRegistry jobRegistry() {
        // An in-memory registry, empty until the post-processor below fills it.
        return new MapJobRegistry();
    }

    @Bean
    public JobRegistryBeanPostProcessor jobRegistryBeanPostProcessor(JobRegistry jobRegistry ) {
        // Registers each Job bean into the registry as it is created, so the operator can find
        // jobs by name.
        JobRegistryBeanPostProcessor postProcessor = new JobRegistryBeanPostProcessor();
        postProcessor.setJobRegistry(jobRegistry);

        return postProcessor;
    }
}
