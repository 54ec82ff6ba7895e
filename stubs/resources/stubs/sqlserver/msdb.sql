-- Made-up msdb for the SQL Server stand-in: packages deployed with the package deployment model.
CREATE SCHEMA dbo;

CREATE TABLE dbo.sysssispackagefolders (folderid VARCHAR(36) PRIMARY KEY, parentfolderid VARCHAR(36), foldername VARCHAR(128));
INSERT INTO dbo.sysssispackagefolders VALUES
    ('00000000-0000-0000-0000-000000000000', NULL, ''),
    ('9E8D7C6B-5A49-4382-A1B0-C9D8E7F6A5B4', '00000000-0000-0000-0000-000000000000', 'Maintenance');

-- packageformat 0 and isencrypted 0: the package XML in packagedata is readable.
CREATE TABLE dbo.sysssispackages (name VARCHAR(128), id VARCHAR(36) PRIMARY KEY, description VARCHAR(1024),
    folderid VARCHAR(36), packagedata BLOB, packageformat INT, packagetype INT, vermajor INT, verminor INT, verbuild INT,
    vercomments VARCHAR(1024), verid VARCHAR(36), isencrypted BOOLEAN);
INSERT INTO dbo.sysssispackages VALUES
    ('ArchiveOrders', 'C0FFEE00-1234-4ABC-9DEF-0123456789AB', 'Moves old orders to the archive',
     '9E8D7C6B-5A49-4382-A1B0-C9D8E7F6A5B4', FILE_READ('classpath:/stubs/sqlserver/msdb/ArchiveOrders.dtsx'), 0, 5,
     1, 0, 7, NULL, '5A1B2C3D-4E5F-4A6B-8C7D-9E0F1A2B3C4D', FALSE);
