-- Users, groups and group members of the SQL login module's database. A password is stored in clear
-- text or as {ALGORITHM} followed by the Base64 digest of the password (bob: bobpassword).
CREATE TABLE USERS (U_NAME VARCHAR(200) NOT NULL, U_PASSWORD VARCHAR(200) NOT NULL);
CREATE TABLE GROUPS (G_NAME VARCHAR(200) NOT NULL);
CREATE TABLE GROUPMEMBERS (G_NAME VARCHAR(200) NOT NULL, G_MEMBER VARCHAR(200) NOT NULL);

INSERT INTO USERS VALUES ('alice', 'alicepassword');
INSERT INTO USERS VALUES ('bob', '{SHA-256}vHhsN52LQzT6ofXtRCjVPtX79iR6WXSnLqx/1cE0ENg=');

INSERT INTO GROUPS VALUES ('Admins');
INSERT INTO GROUPS VALUES ('Staff');

-- alice is in Admins, and Admins is a member of Staff
INSERT INTO GROUPMEMBERS VALUES ('Admins', 'alice');
INSERT INTO GROUPMEMBERS VALUES ('Staff', 'Admins');
INSERT INTO GROUPMEMBERS VALUES ('Staff', 'bob');
