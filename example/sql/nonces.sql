-- The identity asserter's replay detection table: one row per accepted WS password digest token,
-- keyed by its nonce followed by its digest, with the token's created time.
CREATE TABLE wlsnonces2 (NONCEPLUSDIGEST varchar(255) NOT NULL PRIMARY KEY, CREATED timestamp);
