-- Stand-in for the company's server: the schema of its base. StandIns builds a SQLite file from
-- this file and data.sql at start; the SOAP stand-in reads and writes that base, and a copy of it
-- (balti-gaz.tmp in Update/balti-gaz.zip) is what the app opens as its local base balti-gaz.db.
--
-- Tables and columns are those the app's local SQL names (DBAdapter and the screens that call
-- it). Readings and quantities are INTEGER, dates are "yyyy-MM-dd HH:mm:ss" text. Left out on
-- purpose, because DBAdapter.CreateTableIndicationCounts() makes them in the local base itself:
-- the view AccountsColCounters, the table IndicationCounts and the column
-- AndroidCounterIndications.Counts.

-- The five tables DBAdapter's helper knows, as it defines them.
CREATE TABLE AndroidBranches(_id INTEGER PRIMARY KEY AUTOINCREMENT, Branch VARCHAR( 255 ), IDCompany INTEGER,
	FiscalCode VARCHAR( 255 ), SettlementAccount VARCHAR( 255 ), BankMFOCode VARCHAR( 255 ), BankName VARCHAR( 255 ));

CREATE TABLE AndroidLocations(_id INTEGER PRIMARY KEY, Location VARCHAR( 255 ), IDSector INTEGER, IDBranch INTEGER,
	IsCity BOOLEAN, OriginalLocation VARCHAR( 255 ));

CREATE TABLE AndroidStreets(_id INTEGER PRIMARY KEY, StreetName VARCHAR( 255 ), OldStreetName VARCHAR( 255 ),
	IDLocation INTEGER, OriginalStreetName VARCHAR( 255 ));

CREATE TABLE AndroidAccounts(_id INTEGER PRIMARY KEY, Account varchar(50), IsActive BOOLEAN, IDStreet INTEGER,
	House varchar(15), Block INTEGER, Entrance INTEGER, Flat varchar(5), Telephone varchar(15), IDLocation INTEGER,
	IDTypeAccount INTEGER, CreationDate datetime, Notes varchar(5000), IDResponsabil INTEGER, DateOfAtestat datetime,
	NrCard varchar(50), NrProtocol varchar(50), DataPricaz datetime, NrPricaz varchar(50), CardNumber varchar(50),
	NrActPompieri varchar(50), DataActPompieri datetime, DateOfEvent datetime, Frozen BOOLEAN, IDCabinet INTEGER,
	Invest BOOLEAN, IDPojarLegalPerson INTEGER, IDInvestFactura INTEGER, IDReason INTEGER);

CREATE TABLE AndroidPlaces(_id INTEGER PRIMARY KEY, IDLocation INTEGER, IDStreet INTEGER, House varchar(15),
	Block INTEGER, Entrance INTEGER, Flat varchar(5), Telephone varchar(15), IDAccount INTEGER, IsActive BOOLEAN,
	Flour INTEGER, Area smallmoney, IDPlaceConection INTEGER, AdressFromAccounts BOOLEAN, IDEntrance INTEGER,
	NrFlats INTEGER, CardNumber varchar(20), NrFlours float, IDCabinet INTEGER);

-- Owners and persons (FIO = Name Surname Patronymic of a physical person, or a legal person's Name).
CREATE TABLE AndroidPersons(IDPerson INTEGER PRIMARY KEY, IDTypePerson INTEGER);
CREATE TABLE AndroidOwners(IDOwner INTEGER PRIMARY KEY, IDAccount INTEGER, IDPerson INTEGER);
CREATE TABLE AndroidPhysicalPersons(IDPhysicalPerson INTEGER PRIMARY KEY, IDPerson INTEGER, Name VARCHAR(100),
	Surname VARCHAR(100), Patronymic VARCHAR(100));
CREATE TABLE AndroidLegalPersons(IDLegalPerson INTEGER PRIMARY KEY, IDPerson INTEGER, Name VARCHAR(255),
	FiscalCode VARCHAR(50));

-- Contracts (active: Status<>0, IDTypeContract=1) and their numbers.
CREATE TABLE AndroidContracts(IDContract INTEGER PRIMARY KEY, IDPlace INTEGER, IDContractNumber INTEGER,
	IDTypeContract INTEGER, Status INTEGER, Date_Contract datetime);
CREATE TABLE AndroidRequisiteDocument(IDDocument INTEGER PRIMARY KEY, Seria VARCHAR(10), Number VARCHAR(50));

-- History: IDAction 14 = saldo row (Saldo_money, Saldo_quantity, Increment_money, SaldoFrom, ObhodFrom),
-- 3 = disconnection (with IDReason), 6 = gas start of an object (IDStartGas, mounted by IDWorker).
CREATE TABLE AndroidHistory(IDHistory INTEGER PRIMARY KEY, IDAccount INTEGER, IDPlace INTEGER, IDObject INTEGER,
	IDAction INTEGER, IDReason INTEGER, IDStartGas INTEGER, IDWorker INTEGER, OperationDate datetime,
	Saldo_money money, Saldo_quantity money, Increment_money money, SaldoFrom datetime, ObhodFrom datetime);
CREATE TABLE AndroidActionReasons(IDActionReason INTEGER PRIMARY KEY, ActionReason VARCHAR(255));
-- IDAction 2 = connected, 3 = disconnected.
CREATE TABLE AndroidPlacesConnections(IDPlaceConection INTEGER PRIMARY KEY, IDPlace INTEGER, IDAction INTEGER,
	ConectionDate datetime);
CREATE TABLE AndroidStartGas(IDStartGas INTEGER PRIMARY KEY, StartDate datetime, IDMechanic1 INTEGER,
	IDMechanic2 INTEGER, IDMaster INTEGER);

-- Money.
CREATE TABLE AndroidPayments(IDPayment INTEGER PRIMARY KEY, IDPack INTEGER, IDAccount INTEGER, IDPaymentType INTEGER,
	PaymentSum money, IDAgency INTEGER, InputDate datetime, CashDep VARCHAR(50), Operator VARCHAR(50),
	Notes VARCHAR(255), Closed BOOLEAN, ClosingPeriodID INTEGER, Reason VARCHAR(255), NCReasonDigitCode INTEGER,
	RegistrationTime datetime, IDOrganization INTEGER, IDBranch INTEGER, Agency VARCHAR(100), EndIndic INTEGER,
	IDPayFile INTEGER, IsCounter BOOLEAN, IDCounter INTEGER, Account varchar(50), IDEPTempFileContent INTEGER,
	ExpDate datetime, IsLess BOOLEAN, FILIALA VARCHAR(50), FISC_COD VARCHAR(50));
CREATE TABLE AndroidCorrections(IDCorrection INTEGER PRIMARY KEY, IDCounter INTEGER, DateFrom datetime,
	DateTill datetime, CorrectionDate datetime, IDPlace INTEGER, IDCorrectionReason INTEGER, CorrectionSum money,
	CorrectionKub INTEGER, IDPrice INTEGER, IDReceipt INTEGER, IDTypeCalculation INTEGER, IDTypeCorrection INTEGER,
	Notes VARCHAR(255), IDOperator INTEGER, DateOfEvent datetime, IDCompensatie INTEGER);

-- Counters and readings. IDIndicationType: 2 office controller, 11 forecast, 13/14/15 entered on
-- the device (controller, note, subscriber). Exported: 0 = still to be sent by the device.
CREATE TABLE AndroidTypeCounters(IDTypeCounter INTEGER PRIMARY KEY, TypeCounter VARCHAR(100));
CREATE TABLE AndroidCounters(IDCounter INTEGER PRIMARY KEY, IDTypeCounter INTEGER, Serial VARCHAR(50),
	DateOfFabrication datetime, OldPublicCounterID INTEGER, Certificate VARCHAR(50), IDDestinationCounter INTEGER);
CREATE TABLE AndroidIndicationTypes(IDIndicationType INTEGER PRIMARY KEY, IndicationType VARCHAR(100));
CREATE TABLE AndroidCounterIndications(IDCounterIndication INTEGER PRIMARY KEY AUTOINCREMENT, IDCounter INTEGER,
	DateOfRemoval datetime, Indication INTEGER, Quantity INTEGER, IDPlace INTEGER, IDIndicationType INTEGER,
	IDOperator INTEGER, PostDate datetime, IDPayment INTEGER, IDControlor INTEGER, Exported INTEGER DEFAULT 0,
	Lat REAL, Lon REAL, NRSAT INTEGER, NRCOUNTS INTEGER);
CREATE INDEX CounterIndications_IDCounter ON AndroidCounterIndications(IDCounter);
CREATE TABLE AndroidSeals(IDSeal INTEGER PRIMARY KEY, IDObject INTEGER, IDPlace INTEGER, SealNumber VARCHAR(50),
	SetDate datetime, RemoveDate datetime, DefectDate datetime);
-- Collective counters and the addresses they serve (null House/Block/Entrance = any).
CREATE TABLE AndroidAdresesByColCounters(IDAdresByColCounter INTEGER PRIMARY KEY, IDObject INTEGER,
	IDStreet INTEGER, House varchar(15), Block INTEGER, Entrance INTEGER);

-- Equipment of a place: BoundaryObjects link a place to objects; ListOfObjects types them
-- (TypeObjects, 'COUNTERS' for counters; IDTypeObject 4..8 are heating objects).
CREATE TABLE AndroidBoundaryObjects(IDBoundaryObject INTEGER PRIMARY KEY, IDPlace INTEGER, IDObject INTEGER,
	IDObjectPlace INTEGER);
CREATE TABLE AndroidListOfObjects(IDObject INTEGER PRIMARY KEY, IDTypeObject INTEGER, IDFirmPutInOperation INTEGER,
	LastReviewDate datetime);
CREATE TABLE AndroidTypeObjects(IDTypeObject INTEGER PRIMARY KEY, TypeObject VARCHAR(50), TypeObjectName VARCHAR(100));
CREATE TABLE AndroidDestinations(IDDestination INTEGER PRIMARY KEY, Destination VARCHAR(100));
CREATE TABLE AndroidDestinationOfTypeObjects(IDDestinationOfTypeObject INTEGER PRIMARY KEY, IDTypeObject INTEGER,
	IDDestination INTEGER);
CREATE TABLE AndroidObjectPlaces(IDObjectPlace INTEGER PRIMARY KEY, ObjectPlace VARCHAR(100));
CREATE TABLE AndroidGasCooker(IDGasCooker INTEGER PRIMARY KEY, IDTypeGasCooker INTEGER, Serial VARCHAR(50));
CREATE TABLE AndroidTypeGasCooker(IDTypeGasCooker INTEGER PRIMARY KEY, TypeGasCooker VARCHAR(100));
CREATE TABLE AndroidConvector(IDConvector INTEGER PRIMARY KEY, IDTypeConvector INTEGER, Serial VARCHAR(50));
CREATE TABLE AndroidTypeConvector(IDTypeConvector INTEGER PRIMARY KEY, TypeConvector VARCHAR(100));
CREATE TABLE AndroidWaterHeaters(IDWaterHeater INTEGER PRIMARY KEY, IDTypeWaterHeater INTEGER, Serial VARCHAR(50));
CREATE TABLE AndroidTypeWaterHeaters(IDTypeWaterHeater INTEGER PRIMARY KEY, TypeWaterHeater VARCHAR(100));
CREATE TABLE AndroidTwoFoldingBoilers(IDTwoFoldingBoiler INTEGER PRIMARY KEY, IDTypeTwoFoldingBoiler INTEGER,
	Serial VARCHAR(50));
CREATE TABLE AndroidTypeTwoFoldingBoilers(IDTypeTwoFoldingBoiler INTEGER PRIMARY KEY, TypeTwoFoldingBoiler VARCHAR(100));
CREATE TABLE AndroidBoilers(IDBoiler INTEGER PRIMARY KEY, IDTypeBoiler INTEGER, Serial VARCHAR(50));
CREATE TABLE AndroidTypeBoilers(IDTypeBoiler INTEGER PRIMARY KEY, TypeBoiler VARCHAR(100));
CREATE TABLE AndroidAirHeaters(IDAirHeater INTEGER PRIMARY KEY, IDTypeAirHeater INTEGER, Serial VARCHAR(50));
CREATE TABLE AndroidTypeAirHeaters(IDTypeAirHeater INTEGER PRIMARY KEY, TypeAirHeater VARCHAR(100));
CREATE TABLE AndroidAtomizers(IDAtomizer INTEGER PRIMARY KEY, IDTypeAtomizer INTEGER, Serial VARCHAR(50));
CREATE TABLE AndroidTypeAtomizers(IDTypeAtomizer INTEGER PRIMARY KEY, TypeAtomizer VARCHAR(100));
CREATE TABLE AndroidFilters(IDFilter INTEGER PRIMARY KEY, Serial VARCHAR(50));
CREATE TABLE AndroidFljanets(IDFljanet INTEGER PRIMARY KEY, Serial VARCHAR(50));
CREATE TABLE AndroidCatodStation(IDCatodStation INTEGER PRIMARY KEY, Serial VARCHAR(50));

-- People: workers, the operators' devices (ID = the device id the company registered for that
-- IDWorkerAndroid), the addresses each inspector serves.
CREATE TABLE AndroidWorkers(IDWorker INTEGER PRIMARY KEY, Worker VARCHAR(100), IDBranch INTEGER, IDCompany INTEGER);
CREATE TABLE AndroidOperators(IDWorkerAndroid INTEGER, IDWorker INTEGER, ID VARCHAR(100));
CREATE TABLE AndroidInspectorAddress(IDInspectorAddress INTEGER PRIMARY KEY, IDWorker INTEGER, IDLocation INTEGER,
	IDStreet INTEGER, House varchar(15), Block INTEGER, Entrance INTEGER);

-- Periods: the one with IsCalculation<>0 and IsClosing<>0 is the current closing date.
-- AndroidClosingPeriods goes out with the base; ClosingPeriods is the server's own, which GetPeriod answers.
CREATE TABLE AndroidClosingPeriods(IDClosingPeriod INTEGER PRIMARY KEY, ClosingDate datetime, IsCalculation BOOLEAN,
	IsClosing BOOLEAN);
CREATE TABLE ClosingPeriods(IDClosingPeriod INTEGER PRIMARY KEY, ClosingDate datetime, IsCalculation BOOLEAN,
	IsClosing BOOLEAN);

-- What the devices collect: track points (FirstRun 1 opens a segment) and photos.
CREATE TABLE AndroidTrackInfo(IDTrackInfo INTEGER PRIMARY KEY AUTOINCREMENT, IDTrack INTEGER, IDWorker INTEGER,
	Lat REAL, Lon REAL, DateOfEvent datetime, NRSAT INTEGER, NRCOUNTS INTEGER, BatteryStat INTEGER,
	ChargeStat VARCHAR(10), FirstRun INTEGER DEFAULT 0, Exported INTEGER DEFAULT 0);
CREATE TABLE AndroidPhotos(IDPhoto INTEGER PRIMARY KEY AUTOINCREMENT, IDAccount INTEGER, IDWorker INTEGER, Photo BLOB,
	DateOfEvent datetime, Lat REAL, Lon REAL, Exported INTEGER DEFAULT 0);
