-- Stand-in schema: the tables that the preset indexes and the staffing stand-in read.
-- Flags are '1' or '0'; the ids of departments (adminorg_id, adminorg_boid) are haos_adminorg ids.
CREATE TABLE haos_adminorg (id BIGINT PRIMARY KEY, parent_id BIGINT, longnumber VARCHAR(255), name VARCHAR(255));
CREATE TABLE haos_staff (adminorg_id BIGINT, staffmonth DATE, staffnum INT);
CREATE TABLE hpfs_personflow_file (adminorg_id BIGINT, adminorg_boid BIGINT, employee_id BIGINT, flowtype VARCHAR(1),
    chgcategory BIGINT, datastatus VARCHAR(1), flowtime DATE);
CREATE TABLE hrpi_empposorgrel (employee_id BIGINT, adminorg_boid BIGINT, adminorg_name VARCHAR(255), isprimary VARCHAR(1),
    assignment_isprimary VARCHAR(1), isdeleted VARCHAR(1), ismaxtimeseqrecord VARCHAR(1), posstatus_poststatecls BIGINT,
    startdate DATE, enddate DATE, postype BIGINT, laborreltype BIGINT, issuborg VARCHAR(1));
CREATE TABLE hrpi_empentrel (employee_id BIGINT, laborreltype_id BIGINT);
