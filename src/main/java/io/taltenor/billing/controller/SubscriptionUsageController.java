/*
 * Serves usage figures for one subscription over a date range. The handler first resolves the
 * subscription's contract to find its owning account, checks that the caller may read that
 * account, and only then builds the usage report.
 */
package io.taltenor.billing.controller;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.usage.report.SubscriptionUsage;
import io.taltenor.billing.domain.usage.report.SubscriptionUsageService;
import io.taltenor.billing.service.AuthUtilService;

import java.time.LocalDate;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.format.annotation.DateTimeFormat.ISO;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SubscriptionUsageController {

	private final SubscriptionUsageService usageLogService;

	private final AuthUtilService authUtilService;

	public SubscriptionUsageController(SubscriptionUsageService usageLogService, AuthUtilService authUtilService) {
		this.usageLogService = usageLogService;
		this.authUtilService = authUtilService;
	}

	/**
	 * startDate and endDate are required query parameters in ISO year-month-day form. Both are
	 * passed through unchanged to the usage service.
	 */
	@GetMapping(value = "/netsuite-subscriptions/{subscriptionId}/usage", produces = APPLICATION_JSON_VALUE)
	public ResponseEntity<SubscriptionUsage> getNetsuiteSubscriptionUsage(@PathVariable String subscriptionId,
																		  @RequestParam @DateTimeFormat(iso = ISO.DATE) LocalDate startDate,
																		  @RequestParam @DateTimeFormat(iso = ISO.DATE) LocalDate endDate) {
		// The contract is looked up first because the authorization call needs its account id. The
		// usage query runs only if that call returns normally.
		Contract enterpriseSubscriptionContract = usageLogService.getContractBySubscriptionId(subscriptionId,false);
		authUtilService.validateSelfServiceSubscriptionRead(enterpriseSubscriptionContract.getAccountId());
		return ResponseEntity.ok(usageLogService.getSubscriptionUsage(subscriptionId, startDate, endDate));
	}

}
