-- Made-up Databricks workspace for the Databricks stand-in (stubs.databricks.DatabricksStubDriver).
-- Each statement ends with ";" at the end of a line. Statements before the first CREATE CATALOG run in the
-- metastore (storage credentials, external locations, system.access lineage); CREATE CATALOG switches catalog.
-- Lineage rows give DEFAULT for the two *_table_full_name columns, which are computed.
INSERT INTO dbx_stub.storage_credentials VALUES ('raw_reader', 'Reads the raw landing bucket', 'arn:aws:iam::123456789012:role/raw-reader',
    'platform-admins', TIMESTAMP '2024-01-10 09:00:00.250', 'ana@acme.example');
INSERT INTO dbx_stub.external_locations VALUES ('raw_landing', 's3://acme-raw/landing', 'raw_reader', 'Files dropped by the shop',
    'platform-admins', TIMESTAMP '2024-01-10 09:30:00.000', 'ana@acme.example');
-- Its URL is hidden from the cataloger, who may only list the location.
INSERT INTO dbx_stub.external_locations VALUES ('finance_exports', NULL, 'raw_reader', 'Exports for the auditors',
    'finance-admins', TIMESTAMP '2024-02-01 12:00:00.000', 'bo@acme.example');
INSERT INTO access.table_lineage VALUES ('JOB', '101', TIMESTAMP '2024-03-05 02:05:00', NULL, NULL, NULL, 'PATH', 's3://acme-raw/landing/orders',
    'main', 'sales', 'orders', 'TABLE', NULL, DEFAULT, DEFAULT);
INSERT INTO access.table_lineage VALUES ('JOB', '101', TIMESTAMP '2024-03-05 02:20:00', 'main', 'sales', 'orders', 'TABLE', NULL,
    'main', 'sales', 'order_summary', 'TABLE', NULL, DEFAULT, DEFAULT);
INSERT INTO access.table_lineage VALUES ('NOTEBOOK', '1004', TIMESTAMP '2024-03-05 06:00:00', 'main', 'sales', 'order_summary', 'TABLE', NULL,
    'finance', 'reports', 'revenue', 'TABLE', NULL, DEFAULT, DEFAULT);
INSERT INTO access.column_lineage VALUES ('JOB', '101', TIMESTAMP '2024-03-05 02:20:00', 'main', 'sales', 'orders', 'customer_id', 'TABLE', NULL,
    'main', 'sales', 'order_summary', 'customer_id', 'TABLE', NULL, DEFAULT, DEFAULT);
INSERT INTO access.column_lineage VALUES ('JOB', '101', TIMESTAMP '2024-03-05 02:20:00', 'main', 'sales', 'orders', 'amount', 'TABLE', NULL,
    'main', 'sales', 'order_summary', 'total_amount', 'TABLE', NULL, DEFAULT, DEFAULT);
INSERT INTO access.column_lineage VALUES ('NOTEBOOK', '1004', TIMESTAMP '2024-03-05 06:00:00', 'main', 'sales', 'order_summary', 'total_amount', 'TABLE', NULL,
    'finance', 'reports', 'revenue', 'amount', 'TABLE', NULL, DEFAULT, DEFAULT);

CREATE CATALOG main;
INSERT INTO dbx_stub.catalog_tags VALUES ('domain', 'sales');
CREATE SCHEMA sales;
COMMENT ON SCHEMA sales IS 'Orders and customers of the web shop';
INSERT INTO dbx_stub.schema_tags VALUES ('sales', 'steward', 'ana@acme.example');
CREATE TABLE sales.customers (id BIGINT NOT NULL, name VARCHAR, city VARCHAR);
COMMENT ON TABLE sales.customers IS 'People and firms that buy from the shop';
COMMENT ON COLUMN sales.customers.name IS 'Full name';
CREATE TABLE sales.orders (id BIGINT NOT NULL, customer_id BIGINT, amount DECIMAL(10, 2), ordered_on DATE);
CREATE TABLE sales.order_summary (customer_id BIGINT, total_amount DECIMAL(12, 2));
CREATE VIEW sales.customer_orders AS SELECT c.name, c.city, o.amount, o.ordered_on FROM sales.customers c JOIN sales.orders o ON o.customer_id = c.id;
INSERT INTO dbx_stub.table_details VALUES ('sales', 'customers', 'MANAGED', 'delta', 's3://acme-lake/main/sales/customers',
    'delta.minReaderVersion=1,delta.minWriterVersion=2', 'ana@acme.example', TIMESTAMP '2024-02-20 10:00:00', TIMESTAMP '2024-03-04 18:30:00',
    8192, 1, '[]', 3);
INSERT INTO dbx_stub.table_details VALUES ('sales', 'orders', 'EXTERNAL', 'delta', 's3://acme-raw/landing/orders',
    'delta.appendOnly=true,delta.minReaderVersion=1,delta.minWriterVersion=2', 'etl@acme.example', TIMESTAMP '2024-02-20 10:05:00',
    TIMESTAMP '2024-03-05 02:05:00', 40960, 4, '["ordered_on"]', 12);
INSERT INTO dbx_stub.table_details VALUES ('sales', 'order_summary', 'MANAGED', 'delta', 's3://acme-lake/main/sales/order_summary',
    'delta.minReaderVersion=1,delta.minWriterVersion=2', 'etl@acme.example', TIMESTAMP '2024-02-21 08:00:00', TIMESTAMP '2024-03-05 02:20:00',
    2048, 1, '[]', 30);
INSERT INTO dbx_stub.table_details (table_schema, table_name, owner, created_at) VALUES ('sales', 'customer_orders', 'ana@acme.example',
    TIMESTAMP '2024-02-22 09:15:00');
INSERT INTO dbx_stub.table_tags VALUES ('sales', 'customers', 'contains_pii', 'true');
INSERT INTO dbx_stub.column_tags VALUES ('sales', 'customers', 'name', 'pii', 'name');
INSERT INTO dbx_stub.column_tags VALUES ('sales', 'customers', 'city', 'pii', '');
INSERT INTO sales.customers VALUES (1, 'Ada Byrne', 'Leeds'), (2, 'Tomas Vik', 'Oslo');
INSERT INTO sales.orders VALUES (10, 1, 25.50, DATE '2024-03-01'), (11, 2, 40.00, DATE '2024-03-05');

CREATE CATALOG finance;
CREATE SCHEMA reports;
CREATE TABLE reports.revenue (customer_id BIGINT, amount DECIMAL(12, 2));
COMMENT ON COLUMN reports.revenue.amount IS 'Revenue per customer';
INSERT INTO dbx_stub.table_details VALUES ('reports', 'revenue', 'MANAGED', 'delta', 's3://acme-lake/finance/reports/revenue',
    'delta.minReaderVersion=1,delta.minWriterVersion=2', 'bo@acme.example', TIMESTAMP '2024-02-25 07:00:00', TIMESTAMP '2024-03-05 06:00:00',
    1024, 1, '[]', 9);
INSERT INTO dbx_stub.table_tags VALUES ('reports', 'revenue', 'certified', 'true');
