-- Stand-in for the Composition Center Oracle server: an H2 in-memory database in Oracle mode with
-- the tables the queries name, the two Oracle functions they call, and a few sample rows.
DROP ALL OBJECTS;
CREATE SCHEMA UTL_RAW;
CREATE ALIAS UTL_RAW.CAST_TO_VARCHAR2 AS $$
String castToVarchar2(byte[] raw) {
    return raw == null ? null : new String(raw, java.nio.charset.StandardCharsets.UTF_8);
}
$$;
CREATE SCHEMA DBMS_LOB;
CREATE ALIAS DBMS_LOB.SUBSTR AS $$
byte[] substr(byte[] lob, int amount, int offset) {
    return lob == null || offset > lob.length ? null
        : java.util.Arrays.copyOfRange(lob, offset - 1, Math.min(lob.length, offset - 1 + amount));
}
$$;
CREATE TABLE RESOURCES (OBJECTID NUMBER PRIMARY KEY, CREATIONDATE TIMESTAMP, MODIFICATIONDATETIME TIMESTAMP,
    OWNERID NUMBER, ATTENTIONFLAG NUMBER(1), DISCRIMINATORTYPE VARCHAR2(10), CONTENTSCOPE VARCHAR2(20),
    MARKEDFORDELETION NUMBER(1), NAME VARCHAR2(200), PARENTID NUMBER);
CREATE TABLE RESOURCEBINARIES (RESOURCEBINARYID NUMBER PRIMARY KEY, CREATIONDATE TIMESTAMP, BINARYDATA BLOB);
CREATE TABLE RESOURCEVERSIONS (RESOURCEVERSIONID NUMBER PRIMARY KEY, BINARYSIZE NUMBER, BYUSER VARCHAR2(50),
    VERSIONCOMMENT VARCHAR2(200), CONTENTTYPE VARCHAR2(50), CREATIONDATE TIMESTAMP, RESOURCEDESCRIPTION VARCHAR2(200),
    RESOURCESTOREID NUMBER, VERSIONCOUNTER NUMBER, OBJECTID NUMBER, RESOURCEBINARYID NUMBER);
CREATE TABLE PROPERTY (RESOURCEVERSIONID NUMBER, PROPERTYNAME VARCHAR2(100), PROPERTYVALUE VARCHAR2(100));
CREATE TABLE RELRESOURCERESOURCES (PARENTOBJECTID NUMBER, CHILDOBJECTID NUMBER);

INSERT INTO RESOURCES VALUES
    (1, TIMESTAMP '2024-01-10 09:00:00', TIMESTAMP '2024-03-01 12:00:00', 7, 0, 'DD', 'GLOBAL', 0, 'Invoice Letter', NULL),
    (2, TIMESTAMP '2024-02-05 10:30:00', TIMESTAMP '2024-02-05 10:30:00', 7, 0, 'DD', 'GLOBAL', 0, 'Reminder Letter', 1),
    (3, TIMESTAMP '2023-06-01 08:00:00', TIMESTAMP '2023-06-02 08:00:00', 8, 1, 'DD', 'LOCAL', 1, 'Old Welcome Letter', NULL);
INSERT INTO RESOURCEBINARIES VALUES
    (101, TIMESTAMP '2024-01-10 09:00:00', STRINGTOUTF8('Dear customer, please find your invoice attached.')),
    (102, TIMESTAMP '2024-03-01 12:00:00', STRINGTOUTF8('Dear customer, your invoice is attached. Thank you for your payment.')),
    (103, TIMESTAMP '2024-02-05 10:30:00', STRINGTOUTF8('Dear customer, your payment is overdue.')),
    (104, TIMESTAMP '2023-06-01 08:00:00', STRINGTOUTF8('Welcome to our service.'));
INSERT INTO RESOURCEVERSIONS VALUES
    (11, 49, 'anna', 'first draft', 'text/plain', TIMESTAMP '2024-01-10 09:00:00', 'Invoice cover letter', 1, 1, 1, 101),
    (12, 67, 'anna', 'thanks added', 'text/plain', TIMESTAMP '2024-03-01 12:00:00', 'Invoice cover letter', 1, 2, 1, 102),
    (21, 39, 'ben', 'first draft', 'text/plain', TIMESTAMP '2024-02-05 10:30:00', 'Overdue reminder', 1, 1, 2, 103),
    (31, 23, 'ben', 'first draft', 'text/plain', TIMESTAMP '2023-06-01 08:00:00', 'Welcome letter', 1, 1, 3, 104);
INSERT INTO PROPERTY VALUES (11, 'ApprovalManager.state', 'PUBLISHED');
INSERT INTO RELRESOURCERESOURCES VALUES (1, 2);
