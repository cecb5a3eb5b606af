-- Tables of the stand-in platform: just the columns the jobs read or write.
create sequence if not exists seq_global_id start with 1000000000;
create table if not exists t_cache_distribute (fregion varchar(100), fkey varchar(400), fvalue varchar(4000),
  primary key (fregion, fkey));

create table if not exists t_wf_confcenter (fid bigint primary key, ftype varchar(50), fkey varchar(200),
  fvalue varchar(4000), fdescription varchar(500));

create table if not exists t_wf_message (fid bigint primary key, fcreatedate timestamp, ftype varchar(50),
  fsender bigint, fsendername varchar(500), fentitynumber varchar(100), foperation varchar(100),
  fsource varchar(100), fbizdataid varchar(100), ftoall boolean, ftitle varchar(1000), ftag varchar(200),
  ftplscene varchar(100), fconfig varchar(2000), fcontenturl varchar(1000));
create table if not exists t_wf_message_l (fid bigint, flocaleid varchar(20), fcontent varchar(10000));
create table if not exists t_wf_msg_receiver (fid bigint primary key, fmessageid bigint, fcreatedate timestamp,
  ftype varchar(50), fsender bigint, fsendername varchar(500), fentitynumber varchar(100), foperation varchar(100),
  fsource varchar(100), fbizdataid varchar(100), ftoall boolean, ftitle varchar(1000), ftag varchar(200),
  ftplscene varchar(100), fconfig varchar(2000), fcontent_summary varchar(4000), fcontenturl varchar(1000));

create table if not exists t_wf_hicomment (fid bigint primary key, ftaskid bigint, ftime timestamp, fuserid bigint,
  fbillno varchar(100), fentityname varchar(200), fsendernameformat varchar(1000), fstarterid bigint,
  fpresentassignee varchar(4000), fprocessingpage varchar(200), fprocessingmobilepage varchar(200),
  fhandlestate varchar(50), fcategory varchar(50), fsendername varchar(1000), fcreatedate timestamp,
  fexecutiontype varchar(50), fdisplay boolean, fendtype varchar(50), fbilltype varchar(100),
  fstartname varchar(1000), fstartnameformat varchar(1000), fcurrentsubject varchar(2000), fdelegateid bigint);
create table if not exists t_wf_hitaskinst (fid bigint primary key, fbillno varchar(100), fentityname varchar(200),
  fsendernameformat varchar(1000), fstarterid bigint, fpresentassignee varchar(4000), fprocessingpage varchar(200),
  fprocessingmobilepage varchar(200), fhandlestate varchar(50), fcategory varchar(200), fsendername varchar(1000),
  fcreatedate timestamp, fexecutiontype varchar(50), fdisplay boolean, fendtype varchar(50), fbilltype varchar(100),
  fstartname varchar(1000), fstartnameformat varchar(1000), fsubject varchar(2000));
create table if not exists t_wf_hiparticipant (fid bigint primary key, ftaskid bigint, fuserid bigint, fdelegateid bigint);

create table if not exists t_wf_task (fid bigint primary key, fname varchar(200), fdisplay boolean, fexecutionid bigint,
  ftaskdefinitionkey varchar(100), fmobileformkey varchar(100), fcategory varchar(50), fentitynumber varchar(100),
  fentityname varchar(200), fbusinesskey varchar(100), fprocessingmobilepage varchar(200), fprocessingpage varchar(200),
  fsenderid bigint, fsendername varchar(500), fstartname varchar(500), fsendernameformat varchar(500),
  fstartnameformat varchar(500), fhandlestate varchar(50), factive boolean, fsuspensionstate int, fbillno varchar(100),
  fstarterid bigint, fendtype varchar(50), fparticipantname varchar(500), fgroupnumber varchar(100),
  fbilltype varchar(100), fbiztraceno varchar(100), fprocesstype varchar(50), fbusinessdate timestamp,
  fbusinessnumber decimal(23, 10), fbusinessformat varchar(200), fbusinessstr1 varchar(200), fbusinessstr2 varchar(200),
  fbusinessdate2 timestamp, fbusinessnumber2 decimal(23, 10), fbusinessmulstr1 varchar(1000),
  fbusinessmulstr2 varchar(1000), fsubject varchar(2000), fyzjgroupid varchar(100), fsource varchar(100),
  fextstr1 varchar(200));
create table if not exists t_wf_participant (fid bigint primary key, ftaskid bigint, fcreatedate timestamp,
  fname varchar(200), ftaskdisplay boolean, fexecutionid bigint, ftaskdefinitionkey varchar(100),
  fmobileformkey varchar(100), fcategory varchar(50), fentitynumber varchar(100), fentityname varchar(200),
  fbusinesskey varchar(100), fprocessingmobilepage varchar(200), fprocessingpage varchar(200), fsenderid bigint,
  fsendername varchar(500), fstartname varchar(500), fsendernameformat varchar(500), fstartnameformat varchar(500),
  ftaskstate varchar(50), fbillno varchar(100), fstarterid bigint, fendtype varchar(50), fparticipantname varchar(500),
  fgroupnumber varchar(100), fbilltype varchar(100), fbiztraceno varchar(100), fprocesstype varchar(50),
  fbusinessdate timestamp, fbusinessnumber decimal(23, 10), fbusinessformat varchar(200), fbusinessstr1 varchar(200),
  fbusinessstr2 varchar(200), fbusinessdate2 timestamp, fbusinessnumber2 decimal(23, 10),
  fbusinessmulstr1 varchar(1000), fbusinessmulstr2 varchar(1000), fcurrentsubject varchar(2000),
  fbiztype varchar(100), fsource varchar(100), fextstr1 varchar(200));

create table if not exists t_wf_hiprocinst (fid bigint primary key, fprocessinstanceid bigint,
  fprocessdefinitionid bigint, fprocesstype varchar(50), fendtime timestamp);
create table if not exists t_wf_historicproccompact (fid bigint primary key, fprocessinstanceid bigint);
create table if not exists t_wf_hiactinst (fid bigint primary key, fprocessinstanceid bigint);
create table if not exists t_wf_execution (fid bigint primary key, fprocessinstanceid bigint, fscope varchar(10));

create table if not exists t_wf_deploysql (fid bigint primary key, ftype varchar(50), ffilename varchar(200),
  ffilecontent varchar(10000), fissuccess boolean, fexecutiontime timestamp, ferrorinfo varchar(2000));

create table if not exists t_wf_job (fid bigint primary key, fjobhandlertype varchar(100),
  fjobhandlerconfiguration varchar(10000), frootjobid bigint, fstate varchar(50), fsuccess boolean,
  fexceptionmessage varchar(4000));
create table if not exists t_wf_deadletterjob (fid bigint primary key, fjobhandlertype varchar(100),
  fjobhandlerconfiguration varchar(10000), frootjobid bigint, ferrortype varchar(50), ferrorcode varchar(200),
  fexceptionmessage varchar(4000));

create table if not exists t_wf_taskjob (fid bigint primary key, frootjobid bigint, fjobhandlertype varchar(100),
  fjobhandlerconfiguration varchar(10000), ftraceid varchar(100), fprocessinstanceid bigint, ftaskid bigint,
  fbusinesskey varchar(100), ftitle varchar(1000), fuserids varchar(4000), fmodelstate varchar(50),
  fchannel varchar(100), ftodostate varchar(50), fretrycount int, fexceptionmessage varchar(4000));
create table if not exists t_wf_taskjobretrylog (fid bigint primary key, fchannellogid bigint, foperator varchar(1000),
  fretrydate timestamp, fresult varchar(4000), ftraceid varchar(100));

create table if not exists t_wf_archiveservice (fid bigint primary key, fnumber varchar(100), fstate varchar(50),
  fprogress varchar(20) default '0', farchiveentity varchar(100), fdatabasezone varchar(100), ffailreason varchar(2000));
create table if not exists t_msg_archivelog (fid bigint primary key, farchiveserviceid bigint, fscheduleid bigint,
  fentity varchar(100), ftargetdate timestamp, fresult varchar(50), fcount bigint);
create table if not exists t_bos_cbs_archi_cascade (fid bigint primary key, fnumber varchar(100),
  fentitynumber varchar(100), fparentnumber varchar(100), fjoinfield varchar(100));
create table if not exists t_sch_job (fid bigint primary key, fnumber varchar(100), fenable boolean);
create table if not exists t_arc_databasezone (fid bigint primary key, fnumber varchar(100), froutekey varchar(100));
create table if not exists t_arc_taskresult (fid bigint primary key, fscheduleid bigint, ftaskid bigint,
  fentityname varchar(100), frootentityname varchar(100), fresult varchar(50), farchiveroute varchar(100), fcount bigint);
