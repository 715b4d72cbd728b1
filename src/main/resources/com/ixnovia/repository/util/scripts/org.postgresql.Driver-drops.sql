<#-- Drops the tables of org.postgresql.Driver.sql, run by DropRepositoryTables -->
DROP TABLE ${idtable_name};
DROP TABLE ${contenttable_name};
DROP TABLE ${table_name};
