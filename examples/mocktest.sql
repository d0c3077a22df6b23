-- Source tables a connector reaches (here in the same H2 database), their models, and one
-- component of each kind the mock test runs.
create table if not exists crm_customer (id bigint primary key, number varchar(50), name varchar(100), amount decimal(18,2), region varchar(20));
create table if not exists crm_empty (id bigint primary key, name varchar(100));
create table if not exists crm_order (id bigint primary key, number varchar(50), customer_id bigint);
create table if not exists crm_order_line (id bigint primary key, order_id bigint, qty int, price decimal(18,2));
create table if not exists erp_order (id bigint primary key, number varchar(50));
create table if not exists erp_order_line (id bigint primary key, order_id bigint, qty int);
delete from crm_customer;
delete from crm_order;
delete from crm_order_line;
insert into crm_customer values (1, 'C01', '甲', 100, 'north'), (2, 'C02', '乙', 200, 'south'), (3, 'C03', '丙', 300, 'north'),
  (4, 'C04', '丁', 400, 'east'), (5, 'C05', '戊', 500, 'west'), (6, 'C06', '己', 600, 'north'), (7, 'C07', '庚', 700, 'south');
insert into crm_order values (11, 'SO1', 2);
insert into crm_order_line values (111, 11, 3, 9.5), (112, 11, 1, 20);
delete from t_iscx_connector;
insert into t_iscx_connector values (5001, 'crm_db', 'CRM库', 1, 'jdbc:h2:mem:iscx;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE', 'sa', '');
insert into t_iscx_connector values (5002, 'erp_db', 'ERP库', 2, 'jdbc:h2:mem:iscx;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE', 'sa', '');
delete from t_iscx_res_main where fid between 4000 and 5999;
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fscope_id, fdetails) values (4001, 'crm_customer', '客户表', 'DataModel.Table', 1,
 '{"table":"crm_customer","fields":[{"name":"id","label":"ID","data_type":"LONG","type_def":"BIGINT","is_primary_key":true},{"name":"number","label":"编码","data_type":"STRING","type_def":"VARCHAR(50)"},{"name":"name","label":"名称","data_type":"STRING","type_def":"VARCHAR(100)"},{"name":"amount","label":"金额","data_type":"DECIMAL","type_def":"DECIMAL(18,2)"},{"name":"region","label":"区域","data_type":"STRING","type_def":"VARCHAR(20)"}]}');
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fscope_id, fdetails) values (4002, 'crm_order', '订单表', 'DataModel.Table', 1,
 '{"table":"crm_order","fields":[{"name":"id","label":"ID","data_type":"LONG","type_def":"BIGINT","is_primary_key":true},{"name":"number","label":"编码","data_type":"STRING","type_def":"VARCHAR(50)"},{"name":"customer_id","label":"客户","data_type":"LONG","type_def":"BIGINT"}]}');
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fscope_id, fdetails) values (4003, 'crm_order_line', '订单行表', 'DataModel.Table', 1,
 '{"table":"crm_order_line","fields":[{"name":"id","label":"ID","data_type":"LONG","type_def":"BIGINT","is_primary_key":true},{"name":"order_id","label":"订单","data_type":"LONG","type_def":"BIGINT"},{"name":"qty","label":"数量","data_type":"INT","type_def":"INT"},{"name":"price","label":"单价","data_type":"DECIMAL","type_def":"DECIMAL(18,2)"}]}');
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fscope_id, fdetails) values (4004, 'crm_empty', '空表', 'DataModel.Table', 1,
 '{"table":"crm_empty","fields":[{"name":"id","label":"ID","data_type":"LONG","type_def":"BIGINT","is_primary_key":true},{"name":"name","label":"名称","data_type":"STRING","type_def":"VARCHAR(100)"}]}');
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fscope_id, fdetails) values (4005, 'crm_order_comb', '订单组合', 'DataModel.DataComb', 1,
 '{"main":{"id":4002},"entries":[{"name":"lines","model":{"id":4003},"fk":"order_id"}],"refers":[{"field":"customer_id","model":{"id":4001}}]}');
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fscope_id, fdetails) values (4006, 'erp_order', 'ERP订单表', 'DataModel.Table', 2,
 '{"table":"erp_order","fields":[{"name":"id","label":"ID","data_type":"LONG","type_def":"BIGINT","is_primary_key":true},{"name":"number","label":"编码","data_type":"STRING","type_def":"VARCHAR(50)"},{"name":"lines","label":"行","data_type":"ENTRIES","table":"erp_order_line","fields":[{"name":"id","label":"ID","data_type":"LONG","is_primary_key":true},{"name":"order_id","label":"订单","data_type":"LONG"},{"name":"qty","label":"数量","data_type":"INT"}]}]}');
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fdetails) values (5101, 'query_customer', '客户查询', 'DataExtract.DataQuery',
 '{"input":{"id":4001},"filters":[{"filter_left_bracket":"(","filter_column":"amount","filter_compare":">=","filter_value_fixed":"<% amount %>","filter_link":"OR"},{"filter_column":"region","filter_compare":"in","filter_value_fixed":"[\"north\", \"east\"]","filter_right_bracket":")"}]}');
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fdetails) values (5102, 'query_empty', '空表查询', 'DataExtract.DataQuery', '{"input":{"id":4004}}');
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fdetails) values (5103, 'read_lines', '读订单行', 'DataExtract.EntriesRead', '{"input":{"id":4005}}');
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fdetails) values (5104, 'read_customer', '读客户', 'DataExtract.ReferRead', '{"input":{"id":4005}}');
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fdetails) values (5105, 'load_order', '装载订单', 'DataLoad.XTableAction',
 '{"input":{"id":4002},"output":{"id":4006},"batch_size":10,"fields":[{"field_name":"id","is_candidate_key":true},{"field_name":"number"},{"field_name":"lines.id"},{"field_name":"lines.qty"},{"field_name":"lines.order_id","is_entry_fk_field":true}],"entryTableFkFields":{"lines":"order_id"}}');
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fdetails) values (5106, 'add', '加法', 'Function.ScriptFunction',
 '{"inputs":[{"name":"a","label":"甲","data_type":"INT"},{"name":"b","label":"乙","data_type":"INT"}],"script":"a + b"}');
create or replace view crm_customer_v as select id, name, amount from crm_customer;
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fscope_id, fdetails) values (4007, 'crm_customer_v', '客户视图', 'DataModel.Query', 1,
 '{"view":"crm_customer_v","fields":[{"name":"id","label":"ID","data_type":"LONG","type_def":"BIGINT","is_primary_key":true},{"name":"name","label":"名称","data_type":"STRING","type_def":"VARCHAR(100)"},{"name":"amount","label":"金额","data_type":"DECIMAL","type_def":"DECIMAL(18,2)"}]}');
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fdetails) values (5107, 'query_entity', '客户实体查询', 'DataExtract.DataQuery', '{"input":{"id":1001}}');
