-- A field mapping whose output is the customer model 1001 (one target column it does not have).
insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, finput_data_model_id, foutput_data_model_id, fdetails, fdetails_tag) values (2301, 'user_to_customer', '用户到客户', 'DataMapping.FieldMapping', 1003, 1001,
 '{"input":{"id":1003},"output":{"id":1001},"mapping_entries":[{"tar_column":"name","src_column":"name"},{"tar_column":"items.qty","src_column":"id"},{"tar_column":"nothing","src_column":"id"}]}', ',1003,1001,');
