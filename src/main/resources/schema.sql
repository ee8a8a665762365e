-- Billing schema for MariaDB (10.11). Applied at start (spring.sql.init); every statement is idempotent.

-- MySQL 8 has BIN_TO_UUID / UUID_TO_BIN; MariaDB does not.
CREATE FUNCTION IF NOT EXISTS BIN_TO_UUID(b BINARY(16)) RETURNS CHAR(36) DETERMINISTIC
    RETURN LOWER(INSERT(INSERT(INSERT(INSERT(HEX(b), 9, 0, '-'), 14, 0, '-'), 19, 0, '-'), 24, 0, '-'));

CREATE FUNCTION IF NOT EXISTS UUID_TO_BIN(u CHAR(36)) RETURNS BINARY(16) DETERMINISTIC
    RETURN UNHEX(REPLACE(u, '-', ''));

-- ShedLock
CREATE TABLE IF NOT EXISTS SchedulerLock (
    taskName VARCHAR(64) NOT NULL PRIMARY KEY,
    lockUntil TIMESTAMP(3) NOT NULL,
    lockedAt TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    lockedBy VARCHAR(255) NOT NULL
);

-- Spring Batch 5 (schema-mysql.sql of spring-batch-core)
CREATE TABLE IF NOT EXISTS BATCH_JOB_INSTANCE (
    JOB_INSTANCE_ID BIGINT  NOT NULL PRIMARY KEY,
    VERSION BIGINT,
    JOB_NAME VARCHAR(100) NOT NULL,
    JOB_KEY VARCHAR(32) NOT NULL,
    constraint JOB_INST_UN unique (JOB_NAME, JOB_KEY)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS BATCH_JOB_EXECUTION (
    JOB_EXECUTION_ID BIGINT  NOT NULL PRIMARY KEY,
    VERSION BIGINT ,
    JOB_INSTANCE_ID BIGINT NOT NULL,
    CREATE_TIME DATETIME(6) NOT NULL,
    START_TIME DATETIME(6) DEFAULT NULL,
    END_TIME DATETIME(6) DEFAULT NULL,
    STATUS VARCHAR(10),
    EXIT_CODE VARCHAR(2500),
    EXIT_MESSAGE VARCHAR(2500),
    LAST_UPDATED DATETIME(6),
    constraint JOB_INST_EXEC_FK foreign key (JOB_INSTANCE_ID)
    references BATCH_JOB_INSTANCE(JOB_INSTANCE_ID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS BATCH_JOB_EXECUTION_PARAMS (
    JOB_EXECUTION_ID BIGINT NOT NULL,
    PARAMETER_NAME VARCHAR(100) NOT NULL,
    PARAMETER_TYPE VARCHAR(100) NOT NULL,
    PARAMETER_VALUE VARCHAR(2500),
    IDENTIFYING CHAR(1) NOT NULL,
    constraint JOB_EXEC_PARAMS_FK foreign key (JOB_EXECUTION_ID)
    references BATCH_JOB_EXECUTION(JOB_EXECUTION_ID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS BATCH_STEP_EXECUTION (
    STEP_EXECUTION_ID BIGINT  NOT NULL PRIMARY KEY,
    VERSION BIGINT NOT NULL,
    STEP_NAME VARCHAR(100) NOT NULL,
    JOB_EXECUTION_ID BIGINT NOT NULL,
    CREATE_TIME DATETIME(6) NOT NULL,
    START_TIME DATETIME(6) DEFAULT NULL,
    END_TIME DATETIME(6) DEFAULT NULL,
    STATUS VARCHAR(10),
    COMMIT_COUNT BIGINT,
    READ_COUNT BIGINT,
    FILTER_COUNT BIGINT,
    WRITE_COUNT BIGINT,
    READ_SKIP_COUNT BIGINT,
    WRITE_SKIP_COUNT BIGINT,
    PROCESS_SKIP_COUNT BIGINT,
    ROLLBACK_COUNT BIGINT,
    EXIT_CODE VARCHAR(2500),
    EXIT_MESSAGE VARCHAR(2500),
    LAST_UPDATED DATETIME(6),
    constraint JOB_EXEC_STEP_FK foreign key (JOB_EXECUTION_ID)
    references BATCH_JOB_EXECUTION(JOB_EXECUTION_ID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS BATCH_STEP_EXECUTION_CONTEXT (
    STEP_EXECUTION_ID BIGINT NOT NULL PRIMARY KEY,
    SHORT_CONTEXT VARCHAR(2500) NOT NULL,
    SERIALIZED_CONTEXT TEXT,
    constraint STEP_EXEC_CTX_FK foreign key (STEP_EXECUTION_ID)
    references BATCH_STEP_EXECUTION(STEP_EXECUTION_ID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS BATCH_JOB_EXECUTION_CONTEXT (
    JOB_EXECUTION_ID BIGINT NOT NULL PRIMARY KEY,
    SHORT_CONTEXT VARCHAR(2500) NOT NULL,
    SERIALIZED_CONTEXT TEXT,
    constraint JOB_EXEC_CTX_FK foreign key (JOB_EXECUTION_ID)
    references BATCH_JOB_EXECUTION(JOB_EXECUTION_ID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS BATCH_STEP_EXECUTION_SEQ (
    ID BIGINT NOT NULL,
    UNIQUE_KEY CHAR(1) NOT NULL,
    constraint UNIQUE_KEY_UN unique (UNIQUE_KEY)
) ENGINE=InnoDB;

INSERT INTO BATCH_STEP_EXECUTION_SEQ (ID, UNIQUE_KEY) select * from (select 0 as ID, '0' as UNIQUE_KEY) as tmp where not exists(select * from BATCH_STEP_EXECUTION_SEQ);

CREATE TABLE IF NOT EXISTS BATCH_JOB_EXECUTION_SEQ (
    ID BIGINT NOT NULL,
    UNIQUE_KEY CHAR(1) NOT NULL,
    constraint UNIQUE_KEY_UN unique (UNIQUE_KEY)
) ENGINE=InnoDB;

INSERT INTO BATCH_JOB_EXECUTION_SEQ (ID, UNIQUE_KEY) select * from (select 0 as ID, '0' as UNIQUE_KEY) as tmp where not exists(select * from BATCH_JOB_EXECUTION_SEQ);

CREATE TABLE IF NOT EXISTS BATCH_JOB_SEQ (
    ID BIGINT NOT NULL,
    UNIQUE_KEY CHAR(1) NOT NULL,
    constraint UNIQUE_KEY_UN unique (UNIQUE_KEY)
) ENGINE=InnoDB;

INSERT INTO BATCH_JOB_SEQ (ID, UNIQUE_KEY) select * from (select 0 as ID, '0' as UNIQUE_KEY) as tmp where not exists(select * from BATCH_JOB_SEQ);

-- H3: accounts, contracts, billable resources, account hierarchy, signups

CREATE TABLE IF NOT EXISTS Account (
    id              BINARY(16)   NOT NULL PRIMARY KEY,
    parentId        BINARY(16)   NULL,
    attributionId   BINARY(16)   NOT NULL,
    billingMode     VARCHAR(32)  NOT NULL,
    active          BOOLEAN      NOT NULL DEFAULT TRUE,
    trialExpiresOn  TIMESTAMP(3) NULL,
    createdAt       TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    KEY idx_account_parent (parentId)
);

-- provider/status by enum name; providerId = provider customer (payment profile) id, productId = subscription id,
-- productName = plan id; updatedAt is read as the cancellation time of an inactive contract (listCancelledContracts)
CREATE TABLE IF NOT EXISTS Contract (
    id           BINARY(16)   NOT NULL PRIMARY KEY,
    accountId    BINARY(16)   NOT NULL,
    provider     VARCHAR(32)  NOT NULL,
    providerId   VARCHAR(255) NULL,
    productId    VARCHAR(255) NULL,
    productName  VARCHAR(255) NULL,
    status       VARCHAR(64)  NOT NULL,
    active       BOOLEAN      NOT NULL DEFAULT TRUE,
    createdAt    TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    updatedAt    TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
    KEY idx_contract_account (accountId),
    KEY idx_contract_provider_product (providerId, productId),
    KEY idx_contract_product_name (productName)
);

CREATE TABLE IF NOT EXISTS BillableResource (
    id            BINARY(16)  NOT NULL PRIMARY KEY,
    contractId    BINARY(16)  NOT NULL,
    resourceType  VARCHAR(32) NOT NULL,
    resourceId    BINARY(16)  NOT NULL,
    active        BOOLEAN     NOT NULL DEFAULT TRUE,
    KEY idx_billable_resource_contract (contractId),
    KEY idx_billable_resource_resource (resourceId)
);

-- deletedAt is written as epoch milliseconds (AccountHierarchyRepository) and read through DeletedAtConverter
CREATE TABLE IF NOT EXISTS AccountHierarchy (
    id               BINARY(16)   NOT NULL PRIMARY KEY,
    parentAccountId  BINARY(16)   NOT NULL,
    childAccountId   BINARY(16)   NOT NULL,
    rootAccountId    BINARY(16)   NOT NULL,
    depth            INT          NOT NULL,
    createdAt        TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    updatedAt        TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
    deletedAt        BIGINT       NULL,
    KEY idx_account_hierarchy_child (childAccountId, depth),
    KEY idx_account_hierarchy_parent (parentAccountId)
);

CREATE TABLE IF NOT EXISTS Signup (
    id             BINARY(16)   NOT NULL PRIMARY KEY,
    accountId      BINARY(16)   NOT NULL,
    processExecId  VARCHAR(255) NOT NULL,
    createdAt      TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    KEY idx_signup_account (accountId),
    KEY idx_signup_process_exec (processExecId)
);

-- H5: overage subscriptions, metered overages and journals, subscription cache, overage/usage reports,
-- daily usage (+ resource details), subscription entitlements. MariaDB.

-- status is written as 1 (ACTIVE) / 0 (CANCELLED) and read back as that number: keep it INT,
-- not TINYINT(1)/BOOLEAN (Connector/J would hand those back as true/false)
CREATE TABLE IF NOT EXISTS OverageSubscription (
    id                BINARY(16)   NOT NULL PRIMARY KEY,
    contractId        BINARY(16)   NOT NULL,
    accountId         BINARY(16)   NOT NULL,
    subscriptionItem  VARCHAR(32)  NOT NULL,
    minUsageDays      INT          NULL,
    entitledQuantity  INT          NULL,
    exemptionQuantity INT          NULL,
    pricePerUnit      DOUBLE       NOT NULL,
    currencyCode      VARCHAR(3)   NOT NULL,
    volumePricing     TEXT         NULL,
    status            INT          NOT NULL DEFAULT 1,
    createdAt         DATETIME(3)  NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    updatedAt         DATETIME(3)  NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
    deletedAt         DATETIME(3)  NULL,
    KEY idx_overagesubscription_contract (contractId)
);

CREATE TABLE IF NOT EXISTS MeteredOverage (
    id                    BINARY(16)   NOT NULL PRIMARY KEY,
    overageSubscriptionId BINARY(16)   NOT NULL,
    meteredItemPriceId    VARCHAR(128) NOT NULL,
    meteredQuantity       DOUBLE       NOT NULL,
    postingDate           DATETIME(3)  NOT NULL,
    notes                 TEXT         NOT NULL,
    createdAt             DATETIME(3)  NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    KEY idx_meteredoverage_subscription_date (overageSubscriptionId, postingDate)
);

CREATE TABLE IF NOT EXISTS MeteredOverageJournal (
    id                    BINARY(16)   NOT NULL PRIMARY KEY,
    overageSubscriptionId BINARY(16)   NOT NULL,
    meteredItemPriceId    VARCHAR(128) NOT NULL,
    meteredQuantity       INT          NOT NULL,
    meteredAmount         INT          NOT NULL,
    fromTime              DATETIME(3)  NOT NULL,
    toTime                DATETIME(3)  NOT NULL,
    billingProvider       VARCHAR(32)  NOT NULL,
    providerReference     VARCHAR(128) NULL,
    status                VARCHAR(16)  NOT NULL,
    createdAt             DATETIME(3)  NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    KEY idx_meteredoveragejournal_subscription_time (overageSubscriptionId, fromTime, toTime)
);

-- subscriptionId: Chargebee subscription id, or the NetSuite subscription id (Contract.productId)
CREATE TABLE IF NOT EXISTS SubscriptionCache (
    id             BINARY(16)   NOT NULL PRIMARY KEY,
    subscriptionId VARCHAR(128) NOT NULL,
    subscription   LONGTEXT     NULL,
    expiresAt      DATETIME(3)  NULL,
    createdAt      DATETIME(3)  NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    updatedAt      DATETIME(3)  NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
    KEY idx_subscriptioncache_subscription (subscriptionId)
);

-- billingPeriod e.g. JANUARY-2026; a replaced report is soft deleted (deletedAt)
CREATE TABLE IF NOT EXISTS OverageReport (
    id            BINARY(16)  NOT NULL PRIMARY KEY,
    contractId    BINARY(16)  NOT NULL,
    data          LONGBLOB    NOT NULL,
    billingPeriod VARCHAR(32) NOT NULL,
    createdAt     DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    updatedAt     DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
    deletedAt     DATETIME(3) NULL,
    KEY idx_overagereport_contract_period (contractId, billingPeriod)
);

-- UsageReportRepository.upsert (INSERT ... ON DUPLICATE KEY UPDATE) always sends a fresh id: one report per contract
-- and month is kept through the unique key; saveFailure (INSERT IGNORE) leaves an existing row of that month alone
CREATE TABLE IF NOT EXISTS UsageReport (
    id               BINARY(16)   NOT NULL PRIMARY KEY,
    accountId        BINARY(16)   NOT NULL,
    contractId       BINARY(16)   NOT NULL,
    productId        VARCHAR(128) NOT NULL,
    reportYear       INT          NOT NULL,
    reportMonth      INT          NOT NULL,
    status           VARCHAR(16)  NOT NULL,
    failureReason    TEXT         NULL,
    storageReference VARCHAR(512) NULL,
    storageLocation  VARCHAR(512) NULL,
    storageProvider  VARCHAR(32)  NULL,
    fileName         VARCHAR(255) NULL,
    createdAt        DATETIME(3)  NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    UNIQUE KEY uk_usagereport_contract_period (contractId, reportYear, reportMonth),
    KEY idx_usagereport_product_period (productId, reportYear, reportMonth),
    KEY idx_usagereport_account_period (accountId, reportYear, reportMonth)
);

-- meteredItem: endpoint | network | privateGateway | dataGb
CREATE TABLE IF NOT EXISTS DailyUsage (
    id              BINARY(16)  NOT NULL PRIMARY KEY,
    contractId      BINARY(16)  NOT NULL,
    accountId       BINARY(16)  NOT NULL,
    rootAccountId   BINARY(16)  NOT NULL,
    meteredItem     VARCHAR(32) NOT NULL,
    meteredQuantity DOUBLE      NOT NULL,
    postingDate     DATETIME(3) NOT NULL,
    notes           TEXT        NOT NULL,
    createdAt       DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    KEY idx_dailyusage_contract_date (contractId, postingDate),
    KEY idx_dailyusage_root_account_date (rootAccountId, postingDate)
);

CREATE TABLE IF NOT EXISTS DailyUsageResourceDetail (
    id              BINARY(16)   NOT NULL PRIMARY KEY,
    dailyUsageId    BINARY(16)   NOT NULL,
    resourceId      BINARY(16)   NOT NULL,
    resourceName    VARCHAR(255) NULL,
    resourceStatus  VARCHAR(64)  NULL,
    meteredQuantity DOUBLE       NULL,
    createdAt       DATETIME(3)  NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    KEY idx_dailyusageresourcedetail_dailyusage (dailyUsageId)
);

CREATE TABLE IF NOT EXISTS SubscriptionEntitlement (
    id                       BINARY(16)   NOT NULL PRIMARY KEY,
    productId                VARCHAR(128) NOT NULL,
    subscriptionLineItem     VARCHAR(255) NOT NULL,
    subscriptionLineItemType VARCHAR(64)  NULL,
    pricePlanType            VARCHAR(64)  NULL,
    createdAt                DATETIME(3)  NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    updatedAt                DATETIME(3)  NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
    deletedAt                DATETIME(3)  NULL,
    KEY idx_subscriptionentitlement_product (productId, subscriptionLineItem)
);

-- tierType: ENTITLEMENT | OVERAGE
CREATE TABLE IF NOT EXISTS SubscriptionEntitlementTier (
    id                BINARY(16)     NOT NULL PRIMARY KEY,
    entitlementPlanId BINARY(16)     NOT NULL,
    tierType          VARCHAR(16)    NOT NULL,
    minQuantity       DECIMAL(19, 4) NOT NULL,
    maxQuantity       DECIMAL(19, 4) NULL,
    price             DECIMAL(19, 6) NOT NULL,
    createdAt         DATETIME(3)    NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    KEY idx_subscriptionentitlementtier_plan (entitlementPlanId, tierType)
);
