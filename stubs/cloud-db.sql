-- Stands in for the cloud management server's MySQL databases `cloud` and `cloud_usage`: only the tables and
-- columns that the connector's usage SQL (UsageCollectorImpl, usage/impl filters, usage-context.xml) reads.
-- Loaded by stubs/cloud-db.sh; drops and recreates both databases.

DROP DATABASE IF EXISTS cloud;
DROP DATABASE IF EXISTS cloud_usage;
CREATE DATABASE cloud DEFAULT CHARACTER SET utf8;
CREATE DATABASE cloud_usage DEFAULT CHARACTER SET utf8;

USE cloud;

CREATE TABLE domain (
    id BIGINT UNSIGNED NOT NULL PRIMARY KEY,
    name VARCHAR(255) NOT NULL
) ENGINE=InnoDB;

CREATE TABLE account (
    id BIGINT UNSIGNED NOT NULL PRIMARY KEY,
    uuid VARCHAR(40) NOT NULL UNIQUE,
    domain_id BIGINT UNSIGNED NOT NULL
) ENGINE=InnoDB;

CREATE TABLE vm_template (
    id BIGINT UNSIGNED NOT NULL PRIMARY KEY,
    uuid VARCHAR(40) NOT NULL UNIQUE,
    source_template_id BIGINT UNSIGNED NULL,
    format VARCHAR(32) NOT NULL,
    account_id BIGINT UNSIGNED NOT NULL
) ENGINE=InnoDB;

CREATE TABLE vm_instance (
    id BIGINT UNSIGNED NOT NULL PRIMARY KEY,
    uuid VARCHAR(40) NOT NULL UNIQUE
) ENGINE=InnoDB;

CREATE TABLE disk_offering (
    id BIGINT UNSIGNED NOT NULL PRIMARY KEY,
    uuid VARCHAR(40) NOT NULL UNIQUE
) ENGINE=InnoDB;

CREATE TABLE volumes (
    id BIGINT UNSIGNED NOT NULL PRIMARY KEY,
    uuid VARCHAR(40) NOT NULL UNIQUE,
    pool_id BIGINT UNSIGNED NULL,
    volume_type VARCHAR(32) NOT NULL,
    disk_offering_id BIGINT UNSIGNED NULL
) ENGINE=InnoDB;

-- no key of its own: rows come back in the order they were put in
CREATE TABLE storage_pool_details (
    pool_id BIGINT UNSIGNED NOT NULL,
    name VARCHAR(255) NOT NULL
) ENGINE=InnoDB;

CREATE TABLE networks (
    id BIGINT UNSIGNED NOT NULL PRIMARY KEY,
    uuid VARCHAR(40) NOT NULL UNIQUE
) ENGINE=InnoDB;

-- the ROOT domain and its two root accounts (system and admin); their usage is never collected
INSERT INTO domain (id, name) VALUES (1, 'ROOT');
INSERT INTO account (id, uuid, domain_id) VALUES (1, 'root-account-system', 1), (2, 'root-account-admin', 1);

USE cloud_usage;

CREATE TABLE cloud_usage (
    id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
    zone_id BIGINT UNSIGNED NOT NULL,
    account_id BIGINT UNSIGNED NOT NULL,
    domain_id BIGINT UNSIGNED NOT NULL,
    description VARCHAR(1024) NOT NULL,
    usage_display VARCHAR(255) NOT NULL,
    usage_type INT NOT NULL,
    raw_usage DOUBLE NOT NULL,
    vm_instance_id BIGINT UNSIGNED NULL,
    vm_name VARCHAR(255) NULL,
    offering_id BIGINT UNSIGNED NULL,
    template_id BIGINT UNSIGNED NULL,
    usage_id BIGINT UNSIGNED NULL,
    type VARCHAR(32) NULL,
    size BIGINT UNSIGNED NULL,
    network_id BIGINT UNSIGNED NULL,
    start_date DATETIME NOT NULL,
    end_date DATETIME NOT NULL
) ENGINE=InnoDB;
