-- Sample data for the tests and for a try (README): model Shop in versions 1 and 2 with the MC
-- Order (300 instances: 1-200 in version 1, 201-300 in version 2) and its child MC Item, and model
-- Bank, version 1, with no MCs. Times are GMT.
INSERT INTO MODEL_VERSION (MODEL_ID, VERSION, ENABLED) VALUES ('Shop', 1, TRUE), ('Shop', 2, TRUE), ('Bank', 1, TRUE);
INSERT INTO MC (MC_ID, VERSION, PARENT_MC_ID, TABLE_NAME) VALUES
	('/Shop/Order', 1, NULL, 'SHOP_ORDER'), ('/Shop/Order', 2, NULL, 'SHOP_ORDER'),
	('/Shop/Item', 1, '/Shop/Order', 'SHOP_ITEM'), ('/Shop/Item', 2, '/Shop/Order', 'SHOP_ITEM');
INSERT INTO METRIC (METRIC_ID, VERSION, MC_ID, DATA_TYPE, COLUMN_NAME)
	SELECT '/Shop/Order/' || M.ID, V.X, '/Shop/Order', M.TYPE, M.COL
	FROM (VALUES ('Customer', 'string', 'CUSTOMER'), ('Cost', 'decimal', 'COST'), ('Quantity', 'integer', 'QUANTITY'),
		('Placed', 'datetime', 'PLACED'), ('Express', 'boolean', 'EXPRESS'), ('Wait', 'duration', 'WAIT_TIME'))
		AS M(ID, TYPE, COL), SYSTEM_RANGE(1, 2) AS V;
INSERT INTO METRIC (METRIC_ID, VERSION, MC_ID, DATA_TYPE, COLUMN_NAME)
	SELECT '/Shop/Item/Sku', X, '/Shop/Item', 'string', 'SKU' FROM SYSTEM_RANGE(1, 2);
CREATE TABLE SHOP_ORDER (MCIID BIGINT, VERSION BIGINT, PARENT_MCIID BIGINT, CREATION_TIME TIMESTAMP,
	TERMINATION_TIME TIMESTAMP, COMPLETED SMALLINT, CUSTOMER VARCHAR(64), COST DECIMAL(12, 2), QUANTITY BIGINT,
	PLACED TIMESTAMP, EXPRESS SMALLINT, WAIT_TIME BIGINT, PRIMARY KEY (MCIID, VERSION));
INSERT INTO SHOP_ORDER SELECT X, CASE WHEN X <= 200 THEN 1 ELSE 2 END, NULL,
	DATEADD(HOUR, X, TIMESTAMP '2024-01-01 00:00:00'), NULL, MOD(X, 2), 'Customer ' || MOD(X, 7), X * 12.5,
	MOD(X * 37, 101), DATEADD(MINUTE, X, TIMESTAMP '2024-03-01 09:00:00'), CASE WHEN MOD(X, 3) = 0 THEN 1 ELSE 0 END, X * 61000
	FROM SYSTEM_RANGE(1, 300);
CREATE TABLE SHOP_ITEM (MCIID BIGINT, VERSION BIGINT, PARENT_MCIID BIGINT, CREATION_TIME TIMESTAMP,
	TERMINATION_TIME TIMESTAMP, COMPLETED SMALLINT, SKU VARCHAR(32), PRIMARY KEY (MCIID, VERSION));
INSERT INTO SHOP_ITEM SELECT X, 1, 1 + MOD(X, 3), TIMESTAMP '2024-01-01 00:00:00', NULL, 1, 'SKU-' || X
	FROM SYSTEM_RANGE(1, 6);
INSERT INTO UDF (MODEL_ID, VERSION, PREFIX, NAMESPACE, CLASS_NAME, FUNCTION_NAME, DESCRIPTION) VALUES
	('Shop', 1, 'shop', 'http://example.com/shop', 'com.ibm.wbimonitor.test.udf.SampleFunctions', 'tax', 'Adds the tax'),
	('Shop', 1, 'shop', 'http://example.com/shop', 'com.ibm.wbimonitor.test.udf.SampleFunctions', 'label', 'Labels a value'),
	('Shop', 1, 'dates', 'http://example.com/dates', 'com.ibm.wbimonitor.test.udf.SampleFunctions', 'isLate', 'Tells if late');
