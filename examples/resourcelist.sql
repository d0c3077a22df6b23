-- On top of resources.sql and catalog.sql: a field mapping and a loader between the two
-- customer models, two data flows (one runs the business event, the mapping and the loader),
-- their triggers, and a built-in resource (its id is in preinsdata.json).
update t_iscx_res_main set fcatalog_id = 203 where fid in (1001, 1002, 1003);
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fcatalog_id, finput_data_model_id, foutput_data_model_id, fdetails, fdetails_tag) values (2002, 'customer_map', '客户映射', 'DataMapping.FieldMapping', 101, 1001, 1002,
 '{"input":{"id":1001,"number":"crm_customer","name":"客户"},"src_system":"客户关系系统","output":{"id":1002,"number":"erp_customer","name":"ERP客户"},"tar_system":"企业资源系统","mapping_entries":[{"id":9001,"tar_column":"number","tar_desc":"编码","src_column":"number","src_desc":"编码"},{"id":9002,"tar_column":"region","tar_desc":"区域","src_column":"name","src_desc":"名称","vc_rule":{"id":2003,"number":"region_rule","name":"区域转换"}}]}',
 ',1001,1002,9001,9002,2003,');
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fcatalog_id, finput_data_model_id, fdetails, fdetails_tag) values (2004, 'erp_customer_load', 'ERP客户装载', 'DataLoad.XTableAction', 101, 1002,
 '{"input":{"id":1002,"number":"erp_customer","name":"ERP客户"},"batch_size":100,"data_action":"save","fields":[{"field_name":"number","is_candidate_key":true}]}', ',1002,');
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fcatalog_id, fdetails, fdetails_tag) values (4001, 'crm2erp_customer', '客户同步', 'DataWeaver.DataFlow', 301,
 '{"define":{"nodes":[{"type":"Start","name":"开始","details":{"resource":{}}},{"type":"Event","name":"客户审核","resourceType":"EventModel.BizEvent","details":{"resource":{"id":2001}}},{"type":"Mapping","name":"客户映射","resourceType":"DataMapping.FieldMapping","details":{"resource":{"id":2002}}},{"type":"Load","name":"写入ERP","resourceType":"DataLoad.XTableAction","details":{"resource":{"id":2004}}},{"type":"End","name":"结束","details":{}}]}}',
 ',2001,2002,2004,');
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fcatalog_id, fdetails, fdetails_tag) values (4002, 'erp_region_sync', '区域同步', 'DataWeaver.DataFlow', 301, '{"define":{"nodes":[]}}', ',');
update t_iscx_data_flow_trigger set fdata_flow_id = 4001 where fid = 3001;
insert into t_iscx_data_flow_trigger values (3002, 'T2', '区域同步启动', 4002, 0);
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fdetails) values (1829619738544741376, 'RESULT_OF_DATA_COMPARE', '数据比较结果', 'DataModel.Struct',
 '{"fields":[{"name":"diff","label":"差异","data_type":"STRING","type_def":"VARCHAR(200)"}]}');
