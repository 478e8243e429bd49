-- plant_type.db as bundled, in its plainest form: the plant dictionary's three tables, empty; /plant/logs fills them.
CREATE TABLE IF NOT EXISTS plant (name VARCHAR, seq INTEGER, media TEXT, py VARCHAR, plantid INTEGER PRIMARY KEY , digital INTEGER, name_type INTEGER, unit VARCHAR );
CREATE TABLE IF NOT EXISTS plant_type(media TEXT, seq INTEGER, type VARCHAR, typeid INTEGER PRIMARY KEY);
CREATE TABLE IF NOT EXISTS plant_type_relation(plantid INTEGER PRIMARY KEY, plant_type_id INTEGER);
