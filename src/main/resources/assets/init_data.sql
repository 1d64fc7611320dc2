# Seed statements for nddaily.db, one SQL statement per line, run once when the database is created.
