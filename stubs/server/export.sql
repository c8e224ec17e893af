-- Stand-in for the company's server: the empty export.db it hands out in Update/. The app
-- attaches it (DBAdapter.exportData()), fills these tables with what it has not sent yet, zips
-- it and uploads it under Import/<device id>/<date>/.
CREATE TABLE AndroidImportCounterIndications(IDImportCounterIndication INTEGER PRIMARY KEY AUTOINCREMENT,
	IDCounter INTEGER, DateOfRemoval datetime, Indication INTEGER, IDPlace INTEGER, IDIndicationType INTEGER,
	IDOperator INTEGER);

CREATE TABLE AndroidImportTrackInfo(IDImportTrackInfo INTEGER PRIMARY KEY AUTOINCREMENT, Lat REAL, Lon REAL,
	DateOfEvent datetime, IDWorker INTEGER, NRSAT INTEGER, NRCOUNTS INTEGER);

CREATE TABLE AndroidImportPhotos(IDImportPhoto INTEGER PRIMARY KEY AUTOINCREMENT, IDAccount INTEGER, Photo BLOB,
	DateOfEvent datetime, Lat REAL, Lon REAL, IDWorker INTEGER);
