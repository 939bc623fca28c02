-- Tables of the SQL database accessor, created at start when missing.
-- One statement per ';'; the same text runs on SQLite, MySQL/MariaDB and PostgreSQL.

-- Latest teleport of each player.
CREATE TABLE IF NOT EXISTS rtp_teleport_data (
    player_uuid VARCHAR(36) NOT NULL PRIMARY KEY,
    teleport_time BIGINT NOT NULL,
    cooldown BIGINT NOT NULL,
    completed BOOLEAN NOT NULL,
    world_uuid VARCHAR(36),
    x INTEGER,
    y INTEGER,
    z INTEGER,
    attempts INTEGER NOT NULL,
    processing_time BIGINT NOT NULL
);

-- Teleports each player used under a teleport limit; reset_at is when the count resets (0 = never).
CREATE TABLE IF NOT EXISTS rtp_teleport_limit (
    player_uuid VARCHAR(36) NOT NULL PRIMARY KEY,
    uses BIGINT NOT NULL,
    reset_at BIGINT NOT NULL,
    updated_at BIGINT NOT NULL
);

-- Named values (JSON), e.g. the referenceData written at shutdown.
CREATE TABLE IF NOT EXISTS rtp_value (
    value_key VARCHAR(128) NOT NULL PRIMARY KEY,
    value_json TEXT NOT NULL,
    updated_at BIGINT NOT NULL
);
