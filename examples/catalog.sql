-- Catalogs of several types and levels: long numbers start with the root type's name.
delete from t_iscx_catalog;
insert into t_iscx_catalog values (101, 'COMMON', '通用', 'PUBLIC', 0, 'PUBLIC.COMMON', 1);
insert into t_iscx_catalog values (201, 'ERP', '企业云', 'CLOUD', 0, 'CLOUD.ERP', 2);
insert into t_iscx_catalog values (202, 'FI', '财务', 'APP', 201, 'CLOUD.ERP.FI', 3);
insert into t_iscx_catalog values (203, 'GL', '总账', 'MODULE', 202, 'CLOUD.ERP.FI.GL', 4);
insert into t_iscx_catalog values (204, 'AP', '应付', 'MODULE', 202, 'CLOUD.ERP.FI.AP', 5);
insert into t_iscx_catalog values (301, 'CRM2ERP', '客户同步', 'SOLUTION', 0, 'SOLUTION.CRM2ERP', 6);
