-- Systems, two entity data models (fields of several types, an entries field, a reference
-- field; events in one model), and resources that use them.
delete from t_iscx_res_main;
delete from t_iscx_data_flow_trigger;
delete from t_iscx_system;
insert into t_iscx_system values (1, 'CRM', '客户关系系统');
insert into t_iscx_system values (2, 'ERP', '企业资源系统');
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fscope_id, fdetails) values (1003, 'crm_user', '用户', 'DataModel.Entity', 1,
 '{"fields":[{"name":"id","label":"ID","data_type":"LONG","type_def":"BIGINT","is_primary_key":true,"is_required":true},{"name":"name","label":"姓名","data_type":"STRING","type_def":"VARCHAR(50)"}]}');
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fscope_id, fdetails) values (1001, 'crm_customer', '客户', 'DataModel.Entity', 1,
 '{"fields":[{"name":"id","label":"ID","data_type":"LONG","type_def":"BIGINT","is_primary_key":true,"is_required":true},{"name":"number","label":"编码","data_type":"STRING","type_def":"VARCHAR(50)","is_required":true},{"name":"name","label":"名称","data_type":"STRING","type_def":"VARCHAR(100)"},{"name":"amount","label":"金额","data_type":"DECIMAL","type_def":"DECIMAL(18,2)"},{"name":"created","label":"创建时间","data_type":"DATETIME","type_def":"TIMESTAMP"},{"name":"owner","label":"负责人","data_type":"REF","entity":1003},{"name":"items","label":"明细","data_type":"ENTRIES","fields":[{"name":"qty","label":"数量","data_type":"INT","type_def":"INT"},{"name":"price","label":"单价","data_type":"DECIMAL","type_def":"DECIMAL(18,2)"}]}],"events":[{"event_number":"audit","event_label":"审核"},{"event_number":"save","event_label":"保存"}]}');
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fscope_id, fdetails) values (1002, 'erp_customer', 'ERP客户', 'DataModel.Entity', 2,
 '{"fields":[{"name":"id","label":"ID","data_type":"LONG","type_def":"BIGINT","is_primary_key":true,"is_required":true},{"name":"number","label":"编码","data_type":"STRING","type_def":"VARCHAR(50)"},{"name":"name","label":"名称","data_type":"STRING","type_def":"VARCHAR(100)"},{"name":"region","label":"区域","data_type":"STRING","type_def":"VARCHAR(20)"},{"name":"items","label":"明细","data_type":"ENTRIES","fields":[{"name":"qty","label":"数量","data_type":"INT","type_def":"INT"},{"name":"total","label":"合计","data_type":"DECIMAL","type_def":"DECIMAL(18,2)"}]}],"events":[{"event_number":"submit","event_label":"提交"}]}');
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fdetails, fdetails_tag) values (2001, 'customer_audit', '客户审核事件', 'EventModel.BizEvent',
 '{"entity":{"id":1001,"number":"crm_customer","name":"客户"},"event":"audit","batch_size":100,"select_fields":[{"field_name":"number","data_type":"STRING","field_label":"编码"}],"filters":[]}', ',1001,');
insert into t_iscx_data_flow_trigger values (3001, 'T1', '客户同步启动', 0, 2001);
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fdetails) values (2003, 'region_rule', '区域转换', 'ValueConvert.ScriptRule', '{"script":"value.toUpperCase()"}');
