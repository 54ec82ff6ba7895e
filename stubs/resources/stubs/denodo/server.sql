-- Made-up Denodo Virtual DataPort server for the Denodo stand-in (stubs.denodo.DenodoStubDriver). Each virtual
-- database is an H2 schema: base views are tables, derived and interface views are views. denodo_stub.vql holds
-- the VQL Denodo keeps for each view, JDBC wrapper and JDBC data source. A base view's columns come from the
-- relation its wrapper names, under the source names in the wrapper's OUTPUTSCHEMA.
CREATE SCHEMA sales;
CREATE SCHEMA hr;
CREATE TABLE sales.customer (id INTEGER NOT NULL, name VARCHAR(100), city VARCHAR(50));
CREATE TABLE sales.orders (id INTEGER NOT NULL, customer_id INTEGER, sales_rep_id INTEGER, amount DECIMAL(10, 2), ordered_on DATE);
CREATE TABLE hr.employee (id INTEGER NOT NULL, name VARCHAR(100), department VARCHAR(50));
CREATE VIEW sales.customer_orders AS SELECT c.name AS customer_name, c.city, o.amount, o.ordered_on, e.name AS sales_rep
    FROM sales.customer c JOIN sales.orders o ON o.customer_id = c.id JOIN hr.employee e ON e.id = o.sales_rep_id;
CREATE VIEW hr.rep_sales AS SELECT sales_rep, customer_name, amount FROM sales.customer_orders;
INSERT INTO denodo_stub.vql VALUES
('sales', 'DATASOURCE JDBC', 'ds_warehouse', $$CREATE OR REPLACE DATASOURCE JDBC ds_warehouse
    FOLDER = '/data sources'
    DRIVERCLASSNAME = 'org.postgresql.Driver'
    DATABASEURI = 'jdbc:postgresql://warehouse.example.com:5432/warehouse'
    USERNAME = 'denodo_reader'
    DATABASENAME = 'postgresql'
    DATABASEVERSION = '12';$$),
('sales', 'WRAPPER JDBC', 'bv_customer', $$CREATE OR REPLACE WRAPPER JDBC bv_customer
    FOLDER = '/wrappers'
    DATASOURCENAME=ds_warehouse
    SCHEMANAME='crm'
    RELATIONNAME='customer'
    OUTPUTSCHEMA (
        id = 'id' :'java.lang.Integer' NOT NULL,
        name = 'name' :'java.lang.String',
        city = 'city' :'java.lang.String'
    );$$),
('sales', 'WRAPPER JDBC', 'bv_orders', $$CREATE OR REPLACE WRAPPER JDBC bv_orders
    FOLDER = '/wrappers'
    DATASOURCENAME=ds_warehouse
    SCHEMANAME='crm'
    RELATIONNAME='orders'
    OUTPUTSCHEMA (
        id = 'order_id' :'java.lang.Integer' NOT NULL,
        customer_id = 'customer_id' :'java.lang.Integer',
        sales_rep_id = 'rep_id' :'java.lang.Integer',
        amount = 'amount' :'java.math.BigDecimal',
        ordered_on = 'ordered_on' :'java.time.LocalDate'
    );$$),
('sales', 'VIEW', 'customer', $$CREATE OR REPLACE TABLE customer I18N us_pst (
        id:int,
        name:text,
        city:text
    )
    FOLDER = '/base views'
    CACHE OFF
    WRAPPER (jdbc bv_customer)
    PRIMARY KEY ( 'id' );$$),
('sales', 'VIEW', 'orders', $$CREATE OR REPLACE TABLE orders I18N us_pst (
        id:int,
        customer_id:int,
        sales_rep_id:int,
        amount:decimal,
        ordered_on:localdate
    )
    FOLDER = '/base views'
    CACHE OFF
    WRAPPER (jdbc bv_orders)
    PRIMARY KEY ( 'id' );$$),
('sales', 'VIEW', 'customer_orders', $$CREATE OR REPLACE VIEW customer_orders FOLDER = '/derived views' AS SELECT customer.name AS customer_name, customer.city, orders.amount, orders.ordered_on, employee.name AS sales_rep
FROM customer INNER JOIN orders ON customer.id = orders.customer_id INNER JOIN hr.employee ON employee.id = orders.sales_rep_id;$$),
('hr', 'DATASOURCE JDBC', 'ds_hr', $$CREATE OR REPLACE DATASOURCE JDBC ds_hr
    FOLDER = '/data sources'
    DRIVERCLASSNAME = 'com.microsoft.sqlserver.jdbc.SQLServerDriver'
    DATABASEURI = 'jdbc:sqlserver://hr-db.example.com:1433;databaseName=HumanResources'
    USERNAME = 'denodo_reader'
    DATABASENAME = 'sqlserver'
    DATABASEVERSION = '2019';$$),
('hr', 'WRAPPER JDBC', 'bv_employee', $$CREATE OR REPLACE WRAPPER JDBC bv_employee
    FOLDER = '/wrappers'
    DATASOURCENAME=ds_hr
    CATALOGNAME='HumanResources'
    SCHEMANAME='dbo'
    RELATIONNAME='Employees'
    OUTPUTSCHEMA (
        id = 'EmployeeID' :'java.lang.Integer' NOT NULL,
        name = 'FullName' :'java.lang.String',
        department = 'Department' :'java.lang.String'
    );$$),
('hr', 'VIEW', 'employee', $$CREATE OR REPLACE TABLE employee I18N us_pst (
        id:int,
        name:text,
        department:text
    )
    FOLDER = '/base views'
    CACHE OFF
    WRAPPER (jdbc bv_employee)
    PRIMARY KEY ( 'id' );$$),
('hr', 'VIEW', 'rep_sales', $$CREATE OR REPLACE INTERFACE VIEW rep_sales (
        sales_rep:text,
        customer_name:text,
        amount:decimal
    )
    FOLDER = '/interfaces'
    SET IMPLEMENTATION sales.customer_orders;$$);
