-- Stand-in for the net.tekinfo framework, which is not available: the framework's own tables.
CREATE TABLE IF NOT EXISTS "User" (user_id INTEGER PRIMARY KEY, user_code TEXT, user_name TEXT, user_status INTEGER DEFAULT 0, user_role INTEGER DEFAULT 0, user_token TEXT, user_client INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS "Client" (client_id INTEGER PRIMARY KEY, client_code TEXT, client_name TEXT, client_type INTEGER DEFAULT 0, client_token TEXT, client_status INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS "Authority" (authority_id INTEGER PRIMARY KEY, authority_user INTEGER DEFAULT 0, authority_type INTEGER DEFAULT 0, authority_status INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS "ObjectCatalog" (catalog_id INTEGER PRIMARY KEY, catalog_code TEXT, catalog_name TEXT, catalog_object TEXT, catalog_owner INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS "ObjectOption" (option_id INTEGER PRIMARY KEY, option_name TEXT, option_objectName TEXT, option_objectId INTEGER DEFAULT 0, option_owner INTEGER DEFAULT 0, option_value TEXT);
