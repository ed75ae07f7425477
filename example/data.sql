-- Example data: a head office with two departments, transfers in January 2026, positions and staff numbers.
INSERT INTO haos_adminorg VALUES (1, NULL, '01', 'HeadOffice'), (11, 1, '01.01', 'Sales'), (12, 1, '01.02', 'Research');
INSERT INTO haos_staff VALUES (1, '2026-01-01', 5), (11, '2026-01-01', 10), (12, '2026-01-01', 8);
-- chgcategory 1050 inner, 1060 cross; flowtype 1 in, 2 out. Person 101 moves from Sales to Research,
-- person 103 comes into Sales and leaves it again; the row of datastatus 0 is not counted.
INSERT INTO hpfs_personflow_file VALUES (11, 11, 101, '2', 1050, '1', '2026-01-05'), (12, 12, 101, '1', 1050, '1', '2026-01-05'),
    (11, 11, 102, '1', 1050, '1', '2026-01-10'), (11, 11, 103, '1', 1050, '1', '2026-01-12'), (11, 11, 103, '2', 1050, '1', '2026-01-20'),
    (12, 12, 104, '1', 1060, '1', '2026-01-15'), (1, 1, 105, '2', 1060, '1', '2026-01-20'), (1, 1, 108, '1', 1060, '0', '2026-01-21');
-- Current primary positions of 102, 104 and 106; the position of 107 ended in 2025.
INSERT INTO hrpi_empposorgrel VALUES (102, 11, 'Sales', '1', '1', '0', '1', 1010, '2025-01-01', '9999-12-31', NULL, NULL, '0'),
    (104, 12, 'Research', '1', '1', '0', '1', 1010, '2025-06-01', '9999-12-31', NULL, NULL, '0'),
    (106, 1, 'HeadOffice', '1', '1', '0', '1', 1010, '2020-01-01', '9999-12-31', NULL, NULL, '0'),
    (107, 11, 'Sales', '1', '1', '0', '1', 1010, '2020-01-01', '2025-12-31', NULL, NULL, '0');
