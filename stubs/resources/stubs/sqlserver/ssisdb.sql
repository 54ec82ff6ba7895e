-- Made-up SSIS catalog (SSISDB) for the SQL Server stand-in: the catalog views the SSIS collector reads,
-- as tables, and the project files that internal.get_project_internal packs into the .ispac zip.
CREATE SCHEMA catalog;
CREATE SCHEMA internal;

CREATE TABLE catalog.folders (folder_id BIGINT PRIMARY KEY, name VARCHAR(128), description VARCHAR(1024),
    created_by_sid VARCHAR(170), created_by_name VARCHAR(128), created_time TIMESTAMP WITH TIME ZONE);
INSERT INTO catalog.folders VALUES
    (1, 'Finance', 'Finance jobs', '0105000000000005150000001', 'CORP\dba', TIMESTAMP WITH TIME ZONE '2023-11-02 08:00:00+01:00'),
    (2, 'Sales', 'Sales data loads', '0105000000000005150000001', 'CORP\dba', TIMESTAMP WITH TIME ZONE '2023-11-02 08:05:00+01:00');

CREATE TABLE catalog.projects (project_id BIGINT PRIMARY KEY, folder_id BIGINT, name VARCHAR(128), description VARCHAR(1024),
    project_format_version INT, deployed_by_sid VARCHAR(170), deployed_by_name VARCHAR(128),
    last_deployed_time TIMESTAMP WITH TIME ZONE, created_time TIMESTAMP WITH TIME ZONE, object_version_lsn BIGINT);
INSERT INTO catalog.projects VALUES
    (10, 2, 'SalesETL', 'Loads the sales data mart', 1, '0105000000000005150000002', 'CORP\alice',
     TIMESTAMP WITH TIME ZONE '2024-03-01 09:15:00+01:00', TIMESTAMP WITH TIME ZONE '2024-01-10 14:00:00+01:00', 5);

CREATE TABLE catalog.packages (package_id BIGINT PRIMARY KEY, name VARCHAR(260), package_guid VARCHAR(36), description VARCHAR(1024),
    package_format_version INT, version_major INT, version_minor INT, version_build INT, version_comments VARCHAR(1024),
    version_guid VARCHAR(36), project_id BIGINT, entry_point BOOLEAN);
INSERT INTO catalog.packages VALUES
    (100, 'LoadCustomers.dtsx', '6F1C2A47-3B8D-4E9A-9C21-5D7E8F0A1B23', 'Copies customers to the export file', 8, 1, 0, 3,
     'Upper-case names', 'A1D4E7B0-2C3F-4A58-8B6E-9F0C1D2E3F45', 10, TRUE);

-- Both folders have an environment named Dev.
CREATE TABLE catalog.environments (environment_id BIGINT PRIMARY KEY, name VARCHAR(128), folder_id BIGINT, description VARCHAR(1024),
    created_by_sid VARCHAR(170), created_by_name VARCHAR(128), created_time TIMESTAMP WITH TIME ZONE);
INSERT INTO catalog.environments VALUES
    (1, 'Dev', 1, 'Finance development', '0105000000000005150000001', 'CORP\dba', TIMESTAMP WITH TIME ZONE '2023-11-03 10:00:00+01:00'),
    (2, 'Dev', 2, 'Sales development', '0105000000000005150000001', 'CORP\dba', TIMESTAMP WITH TIME ZONE '2023-11-03 10:05:00+01:00');

CREATE TABLE catalog.environment_variables (variable_id BIGINT PRIMARY KEY, environment_id BIGINT, name VARCHAR(128),
    description VARCHAR(1024), type VARCHAR(128), sensitive BOOLEAN, [value] VARCHAR(4000));
INSERT INTO catalog.environment_variables VALUES
    (1, 1, 'SalesServer', 'Finance server', 'String', FALSE, 'finsql01'),
    (2, 2, 'SalesServer', 'Sales server', 'String', FALSE, 'sqlprod01'),
    (3, 2, 'ApiKey', 'Key of the export API', 'String', TRUE, NULL);

-- A relative reference (no folder name): the environment is in the project's own folder.
CREATE TABLE catalog.environment_references (reference_id BIGINT PRIMARY KEY, project_id BIGINT, reference_type CHAR(1),
    environment_folder_name VARCHAR(128), environment_name VARCHAR(128));
INSERT INTO catalog.environment_references VALUES (1, 10, 'R', NULL, 'Dev');

-- value_type V: a value; R: a reference to an environment variable. CM.* are connection manager parameters.
CREATE TABLE catalog.object_parameters (parameter_id BIGINT PRIMARY KEY, project_id BIGINT, object_type SMALLINT,
    object_name VARCHAR(260), parameter_name VARCHAR(128), data_type VARCHAR(128), required BOOLEAN, sensitive BOOLEAN,
    description VARCHAR(1024), design_default_value VARCHAR(4000), value_type CHAR(1), referenced_variable_name VARCHAR(128));
INSERT INTO catalog.object_parameters VALUES
    (1, 10, 20, 'SalesETL', 'BatchSize', 'Int32', FALSE, FALSE, 'Rows per batch', '500', 'V', NULL),
    (2, 10, 30, 'LoadCustomers.dtsx', 'ServerName', 'String', TRUE, FALSE, 'Source server', 'localhost', 'R', 'SalesServer'),
    (3, 10, 20, 'SalesETL', 'CM.SalesDb.ServerName', 'String', FALSE, FALSE, NULL, 'sqlprod01', 'V', NULL);

CREATE TABLE catalog.executions (execution_id BIGINT PRIMARY KEY, folder_name VARCHAR(128), project_name VARCHAR(128),
    package_name VARCHAR(260), executed_as_sid VARCHAR(170), executed_as_name VARCHAR(128), created_time TIMESTAMP WITH TIME ZONE,
    object_type SMALLINT, object_id BIGINT, status INT, start_time TIMESTAMP WITH TIME ZONE, end_time TIMESTAMP WITH TIME ZONE,
    stopped_by_sid VARCHAR(170), stopped_by_name VARCHAR(128), server_name VARCHAR(128), machine_name VARCHAR(128),
    total_physical_memory_kb BIGINT, available_physical_memory_kb BIGINT, total_page_file_kb BIGINT,
    available_page_file_kb BIGINT, cpu_count INT);
INSERT INTO catalog.executions VALUES
    (1001, 'Sales', 'SalesETL', 'LoadCustomers.dtsx', '0105000000000005150000003', 'CORP\etl',
     TIMESTAMP WITH TIME ZONE '2024-03-02 02:00:00+01:00', 20, 10, 7, TIMESTAMP WITH TIME ZONE '2024-03-02 02:00:01+01:00',
     TIMESTAMP WITH TIME ZONE '2024-03-02 02:03:40+01:00', NULL, NULL, 'SSISHOST01', 'SSISHOST01', 16776724, 8388362,
     33553448, 20132068, 8);

CREATE TABLE catalog.operations (operation_id BIGINT PRIMARY KEY, operation_type SMALLINT, created_time TIMESTAMP WITH TIME ZONE,
    object_type SMALLINT, object_id BIGINT, object_name VARCHAR(260), status INT, start_time TIMESTAMP WITH TIME ZONE,
    end_time TIMESTAMP WITH TIME ZONE, caller_sid VARCHAR(170), caller_name VARCHAR(128), stopped_by_sid VARCHAR(170),
    stopped_by_name VARCHAR(128), server_name VARCHAR(128), machine_name VARCHAR(128));
INSERT INTO catalog.operations VALUES
    (1000, 101, TIMESTAMP WITH TIME ZONE '2024-03-01 09:15:00+01:00', 20, 10, 'SalesETL', 7,
     TIMESTAMP WITH TIME ZONE '2024-03-01 09:15:00+01:00', TIMESTAMP WITH TIME ZONE '2024-03-01 09:15:04+01:00',
     '0105000000000005150000002', 'CORP\alice', NULL, NULL, 'SSISHOST01', 'SSISHOST01'),
    (1001, 200, TIMESTAMP WITH TIME ZONE '2024-03-02 02:00:00+01:00', 20, 10, 'SalesETL', 7,
     TIMESTAMP WITH TIME ZONE '2024-03-02 02:00:01+01:00', TIMESTAMP WITH TIME ZONE '2024-03-02 02:03:40+01:00',
     '0105000000000005150000003', 'CORP\etl', NULL, NULL, 'SSISHOST01', 'SSISHOST01');

-- The deployed project versions: each file of the project at one object version.
CREATE TABLE internal.project_files (project_id BIGINT, object_version_lsn BIGINT, entry_name VARCHAR(260), content BLOB);
INSERT INTO internal.project_files VALUES
    (10, 5, 'SalesDb.conmgr', FILE_READ('classpath:/stubs/sqlserver/SalesETL/SalesDb.conmgr')),
    (10, 5, 'LoadCustomers.dtsx', FILE_READ('classpath:/stubs/sqlserver/SalesETL/LoadCustomers.dtsx'));

CREATE ALIAS internal.get_project_internal FOR 'stubs.sqlserver.SqlServerStubDriver.getProjectInternal';
