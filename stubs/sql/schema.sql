-- Schema and seed of the SQL Server stand-in's database (run by stubs.SqlServer into H2 in
-- MSSQLServer mode). Keep the names stable: the sample configuration will query Items and
-- insert into Scans.
CREATE TABLE Items (
  ItemNo VARCHAR(20) PRIMARY KEY,
  Description VARCHAR(60),
  Qty INT
);

INSERT INTO Items (ItemNo, Description, Qty) VALUES ('1001', 'Widget Small', 25);
INSERT INTO Items (ItemNo, Description, Qty) VALUES ('1002', 'Widget Large', 10);
INSERT INTO Items (ItemNo, Description, Qty) VALUES ('1003', 'Gadget Blue', 7);
-- an item without a description
INSERT INTO Items (ItemNo, Description, Qty) VALUES ('1004', NULL, 3);

CREATE TABLE Scans (
  ItemNo VARCHAR(20),
  Qty INT,
  ScanUser VARCHAR(30)
);
