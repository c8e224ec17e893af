-- Stand-in for the company's server: the small data set of its base (runs after schema.sql).
--
-- Dates that matter to the period logic are computed from the one-row temp table Clock(Now),
-- which StandIns fills with the JVM's local time ("yyyy-MM-dd HH:mm:ss") before running this
-- file (by hand: CREATE TEMP TABLE Clock AS SELECT datetime('now','localtime') AS Now;).
-- The current closing date is the first day of this month at 00:00:00, in AndroidClosingPeriods
-- and in ClosingPeriods alike, so the base and GetPeriod agree and new readings are not
-- back-dated.
--
-- One branch (9), two locations (1 = city, where the app wants a street; 2 = village), their
-- streets, five accounts with owners and places, counters with earlier readings, one collective
-- counter, payments, corrections, history, a contract, equipment, seals, workers, operators
-- (their device ids are old IMEIs: no id the app computes), inspector addresses, two closing
-- periods, track points and readings on two days (today and yesterday).

CREATE TEMP VIEW D AS SELECT
	datetime(Now, 'start of month') AS Closing,
	datetime(Now, 'start of month', '-1 month') AS PrevClosing,
	datetime(Now, 'start of month', '-1 month', '+4 days') AS M1d05,
	datetime(Now, 'start of month', '-1 month', '+4 days', '+9 hours') AS M1d05t09,
	datetime(Now, 'start of month', '-1 month', '+9 days') AS M1d10,
	datetime(Now, 'start of month', '-1 month', '+14 days', '+9 hours') AS M1d15t09,
	datetime(Now, 'start of month', '-1 month', '+14 days', '+10 hours') AS M1d15t10,
	datetime(Now, 'start of month', '-1 month', '+14 days', '+10 hours', '+20 minutes') AS M1d15t1020,
	datetime(Now, 'start of month', '-1 month', '+19 days') AS M1d20,
	datetime(Now, 'start of month', '-1 month', '+27 days') AS M1d28,
	datetime(Now, 'start of month', '-2 months', '+14 days', '+10 hours') AS M2d15t10,
	datetime(Now, 'start of month', '-3 months', '+9 days') AS M3d10,
	-- today, a few minutes ago (never before today's midnight)
	max(datetime(Now, 'start of day', '+1 second'), datetime(Now, '-5 minutes')) AS Today,
	datetime(Now, '-1 day', 'start of day', '+11 hours') AS Yesterday,
	datetime(Now, '-1 day', 'start of day') AS YesterdayStart,
	datetime(Now, 'start of day') AS TodayStart,
	Now AS Now
FROM Clock;

-- Branch, locations, streets.
INSERT INTO AndroidBranches(_id, Branch, IDCompany, FiscalCode, SettlementAccount, BankMFOCode, BankName) VALUES
	(9, 'Balti', 1, '1002600012345', 'MD24AG000000022512345678', 'AGRNMD2X', 'BC Moldova-Agroindbank SA');

INSERT INTO AndroidLocations(_id, Location, IDSector, IDBranch, IsCity, OriginalLocation) VALUES
	(1, 'Balti', 1, 9, 1, 'mun. Balti'),
	(2, 'Elizaveta', 2, 9, 0, 's. Elizaveta');

INSERT INTO AndroidStreets(_id, StreetName, OldStreetName, IDLocation, OriginalStreetName) VALUES
	(11, 'Independentei', 'Lenin', 1, 'str. Independentei'),
	(12, 'Stefan cel Mare', NULL, 1, 'str. Stefan cel Mare'),
	(21, 'Centrala', NULL, 2, 'str. Centrala'),
	(22, 'Livezilor', 'Sadovaia', 2, 'str. Livezilor');

-- Accounts (IDTypeAccount 1 = state, 2 = part) and their places (place id = account id).
INSERT INTO AndroidAccounts(_id, Account, IsActive, IDStreet, House, Block, Entrance, Flat, Telephone, IDLocation,
		IDTypeAccount, CreationDate, Notes, Frozen, Invest) VALUES
	(1, '100001', 1, 21, '3', NULL, NULL, '1', '023112345', 2, 1, '2010-03-15 00:00:00',
		'Caine in curte. Sigiliul 4471 pe robinetul de la intrare.', 0, 0),
	(2, '100002', 1, 21, '3', NULL, NULL, '2', NULL, 2, 2, '2012-07-01 00:00:00',
		'Intrare prin poarta din spate.', 0, 0),
	(3, '100003', 1, 22, '10', NULL, NULL, NULL, '023154321', 2, 1, '2008-09-01 00:00:00',
		'Deconectat pentru datorie.', 0, 0),
	(4, '100004', 1, 11, '5', NULL, NULL, '7', '023122222', 1, 2, '2016-10-03 00:00:00',
		'Agent economic: contactati administratorul.', 0, 1),
	(5, '100005', 1, 12, '12', NULL, NULL, '3', NULL, 1, 1, '2019-11-20 00:00:00', NULL, 0, 0);

INSERT INTO AndroidPlaces(_id, IDLocation, IDStreet, House, Block, Entrance, Flat, Telephone, IDAccount, IsActive,
		Flour, Area, IDPlaceConection, AdressFromAccounts, IDEntrance, NrFlats, CardNumber, NrFlours, IDCabinet) VALUES
	(1, 2, 21, '3', NULL, NULL, '1', '023112345', 1, 1, 1, 54.5, NULL, 1, NULL, 1, 'C-0001', 2, NULL),
	(2, 2, 21, '3', NULL, NULL, '2', NULL, 2, 1, 2, NULL, NULL, 1, NULL, 1, 'C-0002', 2, NULL),
	(3, 2, 22, '10', NULL, NULL, NULL, '023154321', 3, 1, 1, 72, NULL, 1, NULL, 1, 'C-0003', 1, NULL),
	(4, 1, 11, '5', NULL, NULL, '7', '023122222', 4, 1, 1, 310, NULL, 1, NULL, NULL, 'C-0004', 5, NULL),
	(5, 1, 12, '12', NULL, NULL, '3', NULL, 5, 1, 3, 48.2, NULL, 1, NULL, 1, 'C-0005', 9, NULL);

-- Owners: physical persons, one legal person (account 4); 906 is the firm that puts equipment in operation.
INSERT INTO AndroidPersons(IDPerson, IDTypePerson) VALUES (901, 1), (902, 1), (903, 1), (904, 2), (905, 1), (906, 2);
INSERT INTO AndroidOwners(IDOwner, IDAccount, IDPerson) VALUES (1, 1, 901), (2, 2, 902), (3, 3, 903), (4, 4, 904), (5, 5, 905);
INSERT INTO AndroidPhysicalPersons(IDPhysicalPerson, IDPerson, Name, Surname, Patronymic) VALUES
	(1, 901, 'Rusu', 'Ion', 'Vasile'),
	(2, 902, 'Ceban', 'Maria', 'Petru'),
	(3, 903, 'Popa', 'Gheorghe', 'Ion'),
	(5, 905, 'Lupu', 'Ana', 'Mihai');
INSERT INTO AndroidLegalPersons(IDLegalPerson, IDPerson, Name, FiscalCode) VALUES
	(1, 904, 'Agrofirma Nord SRL', '1003602001234'),
	(2, 906, 'Gaz-Service SRL', '1002600005678');

-- Contracts: account 1 has an active one; account 3's is no longer in force.
INSERT INTO AndroidRequisiteDocument(IDDocument, Seria, Number) VALUES (1, 'BG', '004512'), (2, 'BG', '001177');
INSERT INTO AndroidContracts(IDContract, IDPlace, IDContractNumber, IDTypeContract, Status, Date_Contract) VALUES
	(1, 1, 1, 1, 1, '2019-04-12 00:00:00'),
	(2, 3, 2, 1, 0, '2011-02-01 00:00:00');

-- Workers (703 is one of the app's admins), the operators' devices, the inspectors' addresses
-- (the app's zone filter compares House as given, so each address names its house).
INSERT INTO AndroidWorkers(IDWorker, Worker, IDBranch, IDCompany) VALUES
	(101, 'Ciobanu Vasile', 9, 1),
	(102, 'Munteanu Elena', 9, 1),
	(703, 'Rotaru Andrei', 9, 1),
	(201, 'Lungu Petru', 9, 1),
	(202, 'Botnaru Ion', 9, 1),
	(203, 'Cebotari Nicolae', 9, 1);
INSERT INTO AndroidOperators(IDWorkerAndroid, IDWorker, ID) VALUES
	(1001, 101, '356938035643809'),
	(1002, 102, '356938035643817'),
	(1703, 703, '356938035643825');
INSERT INTO AndroidInspectorAddress(IDInspectorAddress, IDWorker, IDLocation, IDStreet, House, Block, Entrance) VALUES
	(1, 101, 2, 21, '3', NULL, NULL),
	(2, 101, 2, 22, '10', NULL, NULL),
	(3, 101, 1, 11, '5', NULL, NULL),
	(4, 101, 1, 12, '12', NULL, NULL),
	(5, 102, 1, 11, '5', NULL, NULL),
	(6, 102, 1, 12, '12', NULL, NULL);

-- Closing periods: last month's (closed) and the current one.
INSERT INTO AndroidClosingPeriods(IDClosingPeriod, ClosingDate, IsCalculation, IsClosing)
	SELECT 1, PrevClosing, 0, 1 FROM D UNION ALL SELECT 2, Closing, 1, 1 FROM D;
INSERT INTO ClosingPeriods(IDClosingPeriod, ClosingDate, IsCalculation, IsClosing)
	SELECT IDClosingPeriod, ClosingDate, IsCalculation, IsClosing FROM AndroidClosingPeriods;

-- Equipment.
INSERT INTO AndroidTypeObjects(IDTypeObject, TypeObject, TypeObjectName) VALUES
	(1, 'COUNTERS', 'Contor'),
	(2, 'GASCOOKER', 'Aragaz'),
	(3, 'CONVECTOR', 'Convector'),
	(4, 'BOILER', 'Cazan'),
	(5, 'TWOFOLDINGBOILER', 'Cazan cu doua circuite'),
	(6, 'WATERHEATER', 'Incalzitor de apa'),
	(7, 'AIRHEATER', 'Incalzitor de aer'),
	(8, 'ATOMIZER', 'Arzator');
INSERT INTO AndroidDestinations(IDDestination, Destination) VALUES
	(1, 'Gatit'), (2, 'Incalzire'), (3, 'Apa calda'), (4, 'Evidenta');
INSERT INTO AndroidDestinationOfTypeObjects(IDDestinationOfTypeObject, IDTypeObject, IDDestination) VALUES
	(1, 1, 4), (2, 2, 1), (3, 3, 2), (4, 4, 2), (5, 5, 2), (6, 6, 3), (7, 7, 2), (8, 8, 2);
INSERT INTO AndroidObjectPlaces(IDObjectPlace, ObjectPlace) VALUES
	(1, 'Bucatarie'), (2, 'Coridor'), (3, 'Subsol'), (4, 'Fatada');

INSERT INTO AndroidTypeCounters(IDTypeCounter, TypeCounter) VALUES
	(1, 'G4 BK'), (2, 'G6 Samgaz'), (3, 'Neidentificat'), (4, 'G25 RVG');
INSERT INTO AndroidCounters(IDCounter, IDTypeCounter, Serial, DateOfFabrication, OldPublicCounterID, Certificate,
		IDDestinationCounter) VALUES
	(501, 1, 'BK4-778812', '2018-01-10 00:00:00', NULL, 'MD-0412', 1),
	(502, 2, 'SG6-104455', '2017-06-02 00:00:00', NULL, 'MD-0398', 1),
	(503, 3, '7', NULL, NULL, NULL, 1),
	(504, 2, 'SG6-220931', '2015-09-15 00:00:00', NULL, 'MD-0377', 2),
	(505, 1, 'BK4-901276', '2019-08-01 00:00:00', NULL, 'MD-0455', 1),
	(601, 4, 'RVG-25-00761', '2016-03-01 00:00:00', NULL, 'MD-0301', 2);
INSERT INTO AndroidTypeGasCooker(IDTypeGasCooker, TypeGasCooker) VALUES (1, 'Gefest 3200'), (2, 'Indesit KN3G2');
INSERT INTO AndroidGasCooker(IDGasCooker, IDTypeGasCooker, Serial) VALUES
	(511, 1, 'GC-11523'), (521, 2, 'GC-20871'), (531, 1, 'GC-30114'), (551, 2, 'GC-55012');
INSERT INTO AndroidTypeBoilers(IDTypeBoiler, TypeBoiler) VALUES (1, 'Baxi Eco Four 24');
INSERT INTO AndroidBoilers(IDBoiler, IDTypeBoiler, Serial) VALUES (512, 1, 'BX-90211');
INSERT INTO AndroidTypeWaterHeaters(IDTypeWaterHeater, TypeWaterHeater) VALUES (1, 'Neva 4510');
INSERT INTO AndroidWaterHeaters(IDWaterHeater, IDTypeWaterHeater, Serial) VALUES (541, 1, 'WH-4410');
INSERT INTO AndroidTypeConvector(IDTypeConvector, TypeConvector) VALUES (1, 'Akog 2');
INSERT INTO AndroidConvector(IDConvector, IDTypeConvector, Serial) VALUES (552, 1, 'KG-0032');

INSERT INTO AndroidListOfObjects(IDObject, IDTypeObject, IDFirmPutInOperation, LastReviewDate) VALUES
	(501, 1, 2, '2023-05-10 00:00:00'),
	(502, 1, 2, '2022-11-03 00:00:00'),
	(503, 1, NULL, NULL),
	(504, 1, 2, '2021-06-30 00:00:00'),
	(505, 1, 2, '2024-02-14 00:00:00'),
	(601, 1, 2, '2023-09-01 00:00:00'),
	(511, 2, 2, NULL),
	(512, 4, 2, NULL),
	(521, 2, 2, NULL),
	(531, 2, NULL, NULL),
	(541, 6, 2, NULL),
	(551, 2, 2, NULL),
	(552, 3, 2, NULL);
INSERT INTO AndroidBoundaryObjects(IDBoundaryObject, IDPlace, IDObject, IDObjectPlace) VALUES
	(1, 1, 501, 4), (2, 1, 511, 1), (3, 1, 512, 3),
	(4, 2, 502, 4), (5, 2, 521, 1),
	(6, 3, 503, 2), (7, 3, 531, 1),
	(8, 4, 504, 4), (9, 4, 541, 3),
	(10, 5, 505, 2), (11, 5, 551, 1), (12, 5, 552, 1);
INSERT INTO AndroidStartGas(IDStartGas, StartDate, IDMechanic1, IDMechanic2, IDMaster) VALUES
	(1, '2019-05-20 00:00:00', 201, 202, 203),
	(2, '2019-05-20 00:00:00', 201, NULL, 203),
	(3, '2016-10-03 00:00:00', 202, 201, 203);

-- Seals (counter 503 has none; 504's first one was removed).
INSERT INTO AndroidSeals(IDSeal, IDObject, IDPlace, SealNumber, SetDate, RemoveDate, DefectDate) VALUES
	(1, 501, 1, '4471', '2019-05-20 00:00:00', NULL, NULL),
	(2, 502, 2, '5120', '2017-07-01 00:00:00', NULL, NULL),
	(3, 504, 4, '7781', '2016-10-03 00:00:00', '2020-02-11 00:00:00', NULL),
	(4, 504, 4, '7782', '2020-02-11 00:00:00', NULL, NULL),
	(5, 505, 5, '9034', '2019-11-20 00:00:00', NULL, NULL),
	(6, 601, NULL, '6001', '2016-03-01 00:00:00', NULL, NULL);

-- The collective counter 601 serves house 3 of str. Centrala (places 1 and 2).
INSERT INTO AndroidAdresesByColCounters(IDAdresByColCounter, IDObject, IDStreet, House, Block, Entrance) VALUES
	(1, 601, 21, '3', NULL, NULL);

-- History: saldo rows (IDAction 14), the disconnection of account 3 (IDAction 3, same date as its
-- connection event), gas starts of equipment (IDAction 6).
INSERT INTO AndroidActionReasons(IDActionReason, ActionReason) VALUES
	(1, 'Cererea abonatului'), (2, 'Datorie'), (3, 'Scurgere de gaz');
INSERT INTO AndroidPlacesConnections(IDPlaceConection, IDPlace, IDAction, ConectionDate)
	SELECT 1, 3, 2, '2008-09-01 00:00:00' FROM D UNION ALL SELECT 2, 3, 3, M1d05 FROM D;
INSERT INTO AndroidHistory(IDHistory, IDAccount, IDPlace, IDObject, IDAction, IDReason, IDStartGas, IDWorker,
		OperationDate, Saldo_money, Saldo_quantity, Increment_money, SaldoFrom, ObhodFrom)
	SELECT 1, 1, 1, NULL, 14, NULL, NULL, NULL, Closing, 180.50, 70, 95.40, Closing, M1d10 FROM D UNION ALL
	SELECT 2, 2, 2, NULL, 14, NULL, NULL, NULL, Closing, 0, 0, 42.10, Closing, M3d10 FROM D UNION ALL
	SELECT 3, 3, 3, NULL, 14, NULL, NULL, NULL, Closing, 420.75, 160, 0, Closing, M1d05 FROM D UNION ALL
	SELECT 4, 3, 3, NULL, 3, 2, NULL, 102, M1d05, NULL, NULL, NULL, NULL, NULL FROM D UNION ALL
	SELECT 5, 1, 1, 512, 6, NULL, 1, 201, '2019-05-20 00:00:00', NULL, NULL, NULL, NULL, NULL FROM D UNION ALL
	SELECT 6, 1, 1, 511, 6, NULL, 2, 202, '2019-05-20 00:00:00', NULL, NULL, NULL, NULL, NULL FROM D UNION ALL
	SELECT 7, 4, 4, 541, 6, NULL, 3, 202, '2016-10-03 00:00:00', NULL, NULL, NULL, NULL, NULL FROM D UNION ALL
	SELECT 8, 4, 4, NULL, 14, NULL, NULL, NULL, Closing, 1250.00, 480, 310.20, Closing, M1d20 FROM D UNION ALL
	SELECT 9, 5, 5, NULL, 14, NULL, NULL, NULL, Closing, 0, 0, 18.90, Closing, NULL FROM D;

-- Payments (account 1: two counted, one with a non-cash reason code that is left out) and corrections.
INSERT INTO AndroidPayments(IDPayment, IDPack, IDAccount, IDPaymentType, PaymentSum, IDAgency, InputDate, CashDep,
		Operator, Notes, Closed, ClosingPeriodID, Reason, NCReasonDigitCode, RegistrationTime, IDOrganization, IDBranch,
		Agency, EndIndic, IDPayFile, IsCounter, IDCounter, Account, IDEPTempFileContent, ExpDate, IsLess, FILIALA, FISC_COD)
	SELECT 1, 10, 1, 1, 100.00, 3, M1d20, 'C1', 'casa1', NULL, 1, 1, NULL, 0, M1d20, 1, 9, 'Posta Moldovei', 1215,
		NULL, 1, 501, '100001', NULL, NULL, 0, 'Balti', NULL FROM D UNION ALL
	SELECT 2, 11, 1, 1, 50.00, 4, M1d28, 'C2', 'casa2', NULL, 1, 1, NULL, 0, M1d28, 1, 9, 'Moldindconbank', 1228,
		NULL, 1, 501, '100001', NULL, NULL, 0, 'Balti', NULL FROM D UNION ALL
	SELECT 3, 11, 1, 1, 20.00, 4, M1d28, 'C2', 'casa2', 'Plata eronata', 1, 1, 'Returnata', 5, M1d28, 1, 9,
		'Moldindconbank', NULL, NULL, 0, NULL, '100001', NULL, NULL, 0, 'Balti', NULL FROM D UNION ALL
	SELECT 4, 12, 4, 2, 800.00, 5, M1d20, NULL, 'banca', NULL, 1, 1, NULL, 0, M1d20, 1, 9, 'Victoriabank', 560,
		NULL, 1, 504, '100004', NULL, NULL, 0, 'Balti', '1003602001234' FROM D;
INSERT INTO AndroidCorrections(IDCorrection, IDCounter, DateFrom, DateTill, CorrectionDate, IDPlace,
		IDCorrectionReason, CorrectionSum, CorrectionKub, IDPrice, IDReceipt, IDTypeCalculation, IDTypeCorrection,
		Notes, IDOperator, DateOfEvent, IDCompensatie)
	SELECT 1, 501, PrevClosing, Closing, Closing, 1, 1, -12.30, -5, 1, NULL, 1, 1, 'Recalculare temperatura', 102,
		Closing, NULL FROM D UNION ALL
	SELECT 2, 601, PrevClosing, Closing, Closing, NULL, 2, 0, 3, 1, NULL, 1, 2, 'Corectie contor colectiv', 102,
		Closing, NULL FROM D;

-- Readings (all already on the server: Exported = 1). Quantity = the reading less the
-- counter's previous one. Account 1 has today's reading by worker 101 (this period);
-- account 5 one from yesterday by 101; account 4 a forecast (type 11) last month;
-- accounts 2 and 3 nothing this period; the collective counter one reading last month.
INSERT INTO AndroidIndicationTypes(IDIndicationType, IndicationType) VALUES
	(2, 'Controlor (oficiu)'), (11, 'Prognoza'), (13, 'Controlor'), (14, 'Notita'), (15, 'Abonat');
INSERT INTO AndroidCounterIndications(IDCounterIndication, IDCounter, DateOfRemoval, Indication, Quantity, IDPlace,
		IDIndicationType, IDOperator, PostDate, IDPayment, IDControlor, Exported, Lat, Lon, NRSAT, NRCOUNTS)
	SELECT 1, 501, M2d15t10, 1160, 35, 1, 13, 102, NULL, NULL, 102, 1, NULL, NULL, NULL, NULL FROM D UNION ALL
	SELECT 2, 501, M1d15t10, 1200, 40, 1, 13, 102, NULL, NULL, 102, 1, NULL, NULL, NULL, NULL FROM D UNION ALL
	SELECT 3, 501, Today, 1230, 30, 1, 13, 101, NULL, NULL, 101, 1, 47.7614, 27.9296, 100, 0 FROM D UNION ALL
	SELECT 4, 502, M2d15t10, 820, 18, 2, 13, 102, NULL, NULL, 102, 1, NULL, NULL, NULL, NULL FROM D UNION ALL
	SELECT 5, 502, M1d15t1020, 845, 25, 2, 13, 102, NULL, NULL, 102, 1, NULL, NULL, NULL, NULL FROM D UNION ALL
	SELECT 6, 503, M2d15t10, 3300, 12, 3, 2, 102, NULL, NULL, 102, 1, NULL, NULL, NULL, NULL FROM D UNION ALL
	SELECT 7, 503, M1d05t09, 3310, 10, 3, 2, 102, NULL, NULL, 102, 1, NULL, NULL, NULL, NULL FROM D UNION ALL
	SELECT 8, 504, M2d15t10, 540, 60, 4, 13, 102, NULL, NULL, 102, 1, NULL, NULL, NULL, NULL FROM D UNION ALL
	SELECT 9, 504, M1d20, 560, 20, 4, 11, NULL, NULL, NULL, NULL, 1, NULL, NULL, NULL, NULL FROM D UNION ALL
	SELECT 10, 505, M1d15t10, 2050, 22, 5, 15, 102, NULL, NULL, 102, 1, NULL, NULL, NULL, NULL FROM D UNION ALL
	SELECT 11, 505, Yesterday, 2071, 21, 5, 13, 101, NULL, NULL, 101, 1, 47.7562, 27.9189, 100, 0 FROM D UNION ALL
	SELECT 12, 601, M1d15t09, 45000, 900, NULL, 13, 102, NULL, NULL, 102, 1, NULL, NULL, NULL, NULL FROM D;

-- Track points of worker 101: yesterday two segments, today one (a few minutes back from now,
-- never before today's midnight). FirstRun 1 opens a segment.
INSERT INTO AndroidTrackInfo(IDTrackInfo, IDTrack, IDWorker, Lat, Lon, DateOfEvent, NRSAT, NRCOUNTS, BatteryStat,
		ChargeStat, FirstRun, Exported)
	SELECT 1, NULL, 101, 47.7601, 27.9285, datetime(YesterdayStart, '+8 hours'), 100, 0, 96, NULL, 1, 1 FROM D UNION ALL
	SELECT 2, NULL, 101, 47.7588, 27.9247, datetime(YesterdayStart, '+8 hours', '+20 minutes'), 100, 0, 94, NULL, 0, 1 FROM D UNION ALL
	SELECT 3, NULL, 101, 47.7562, 27.9189, datetime(YesterdayStart, '+9 hours'), 100, 0, 91, NULL, 0, 1 FROM D UNION ALL
	SELECT 4, NULL, 101, 47.7540, 27.9302, datetime(YesterdayStart, '+12 hours'), 100, 0, 80, 'USB', 1, 1 FROM D UNION ALL
	SELECT 5, NULL, 101, 47.7525, 27.9351, datetime(YesterdayStart, '+12 hours', '+15 minutes'), 100, 0, 82, 'USB', 0, 1 FROM D UNION ALL
	SELECT 6, NULL, 101, 47.7519, 27.9398, datetime(YesterdayStart, '+12 hours', '+40 minutes'), 100, 0, 85, 'USB', 0, 1 FROM D UNION ALL
	SELECT 7, NULL, 101, 47.7631, 27.9352, max(datetime(TodayStart, '+1 second'), datetime(Now, '-40 minutes')), 100, 0, 99, NULL, 1, 1 FROM D UNION ALL
	SELECT 8, NULL, 101, 47.7625, 27.9330, max(datetime(TodayStart, '+2 seconds'), datetime(Now, '-30 minutes')), 100, 0, 98, NULL, 0, 1 FROM D UNION ALL
	SELECT 9, NULL, 101, 47.7619, 27.9311, max(datetime(TodayStart, '+3 seconds'), datetime(Now, '-20 minutes')), 100, 0, 97, NULL, 0, 1 FROM D UNION ALL
	SELECT 10, NULL, 101, 47.7614, 27.9296, max(datetime(TodayStart, '+4 seconds'), datetime(Now, '-10 minutes')), 100, 0, 97, NULL, 0, 1 FROM D;
