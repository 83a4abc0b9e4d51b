create table if not exists tblreadrfid (
    idcardno varchar(13) not null,
    branchno varchar(10) not null
);
