-- App database (app.sqlite3). One statement per ";" at the end of a line; no trailing comments.
-- Dates: TEXT "yyyy-MM-dd HH:mm:ss.SSS" (UTC unless noted); booleans: INTEGER 1/0.

CREATE TABLE md_entities (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    db_table_name TEXT NOT NULL,
    model_class_base_name TEXT NOT NULL
);

CREATE TABLE events (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT,
    short_name TEXT,
    start_date TEXT,
    end_date TEXT,
    time_zone TEXT,
    database_url TEXT,
    version INTEGER,
    downloaded INTEGER DEFAULT 0,
    preview INTEGER DEFAULT 0,
    hidden INTEGER DEFAULT 0,
    features TEXT,
    feeds TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE app_settings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    attribute_name TEXT UNIQUE,
    attribute_value TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE users (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    event_oid TEXT,
    access_token TEXT,
    refresh_token TEXT,
    ident TEXT,
    email TEXT,
    first_name TEXT,
    last_name TEXT,
    display_name TEXT,
    avatar_url TEXT,
    user_json TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE survey_respondent_access_tokens (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    event_oid TEXT,
    access_token TEXT,
    anonymous INTEGER DEFAULT 0,
    created_at TEXT,
    updated_at TEXT
);

INSERT INTO md_entities (db_table_name, model_class_base_name) VALUES
    ('events', 'Event'),
    ('app_settings', 'AppSetting'),
    ('activities', 'Session'),
    ('people', 'Person'),
    ('presenters', 'Presenter'),
    ('organizations', 'Organization'),
    ('locations', 'Location'),
    ('maps', 'Map'),
    ('tracks', 'Track'),
    ('tags', 'Tag'),
    ('assets', 'Asset'),
    ('attendees', 'Attendee'),
    ('contacts', 'Contact'),
    ('bookmarks', 'Bookmark'),
    ('compass_items', 'CompassItem'),
    ('reminders', 'Reminder'),
    ('schedule_items', 'ScheduleItem'),
    ('schedule_item_invitees', 'ScheduleItemInvitee'),
    ('notifications', 'Notification'),
    ('group_restrictions', 'GroupRestriction'),
    ('event_settings', 'EventSetting'),
    ('launch_items', 'LaunchItem'),
    ('list_templates', 'ListTemplate'),
    ('surveys', 'Survey'),
    ('v_notifications', 'EventNotification');
