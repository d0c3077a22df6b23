-- Data-flow runs over the last days, counted from today's midnight (H2 date functions).
delete from t_iscx_datax_stream;
insert into t_iscx_datax_stream values (1, dateadd(HOUR, 9, cast(current_date as timestamp)), 'S');
insert into t_iscx_datax_stream values (2, dateadd(HOUR, 10, cast(current_date as timestamp)), 'F');
insert into t_iscx_datax_stream values (3, dateadd(HOUR, 11, cast(current_date as timestamp)), 'R');
insert into t_iscx_datax_stream values (4, dateadd(HOUR, -12, cast(current_date as timestamp)), 'S');
insert into t_iscx_datax_stream values (5, dateadd(HOUR, -13, cast(current_date as timestamp)), 'S');
insert into t_iscx_datax_stream values (6, dateadd(HOUR, -14, cast(current_date as timestamp)), 'S');
insert into t_iscx_datax_stream values (7, dateadd(HOUR, -15, cast(current_date as timestamp)), 'S');
insert into t_iscx_datax_stream values (8, dateadd(HOUR, 1, dateadd(DAY, -6, cast(current_date as timestamp))), 'F');
insert into t_iscx_datax_stream values (9, dateadd(HOUR, 1, dateadd(DAY, -3, cast(current_date as timestamp))), null);
-- before the window: not counted
insert into t_iscx_datax_stream values (10, dateadd(HOUR, -1, dateadd(DAY, -6, cast(current_date as timestamp))), 'S');
