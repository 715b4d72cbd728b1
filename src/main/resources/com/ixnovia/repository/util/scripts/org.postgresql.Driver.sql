<#-- PostgreSQL tables of DbRepositoryHandler with Sql92Adapter, run by CreateRepositoryTables; the names come from table.name, contenttable.name and idtable.name -->
CREATE TABLE ${table_name} (
  id integer NOT NULL PRIMARY KEY,
  parent_id integer,
  ref_id integer,
  name varchar(255),
  folder integer,
  modified timestamp,
  content_size integer
);
CREATE TABLE ${contenttable_name} (
  id integer NOT NULL PRIMARY KEY,
  content bytea NULL
);
CREATE TABLE ${idtable_name} (
  last_id integer NOT NULL,
  TABLE_NAME varchar(255) NOT NULL PRIMARY KEY
);
INSERT INTO ${idtable_name} (last_id, TABLE_NAME) VALUES (0, '${table_name}');
INSERT INTO ${idtable_name} (last_id, TABLE_NAME) VALUES (0, '${contenttable_name}');
