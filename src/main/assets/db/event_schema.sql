-- Event database (<event oid>.sqlite3). One statement per ";" at the end of a line; no trailing comments.
-- Dates: TEXT "yyyy-MM-dd HH:mm:ss.SSS"; start/end/fire dates in the event's time zone, the rest UTC.
-- Booleans: INTEGER 1/0. Rows of synced tables are matched by oid (UNIQUE).

CREATE TABLE activities (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT,
    description TEXT,
    code TEXT,
    start_datetime TEXT,
    end_datetime TEXT,
    location_oid TEXT,
    track_oid TEXT,
    parent_activity_oid TEXT,
    checkin_enabled INTEGER DEFAULT 0,
    sequence_number INTEGER,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE related_activities (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    activity_oid TEXT,
    related_activity_oid TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE people (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    first_name TEXT,
    last_name TEXT,
    display_name TEXT,
    title TEXT,
    organization TEXT,
    bio TEXT,
    email TEXT,
    email2 TEXT,
    phone_work TEXT,
    phone_mobile TEXT,
    phone_other TEXT,
    phone_other_type TEXT,
    address1 TEXT,
    address2 TEXT,
    city TEXT,
    state TEXT,
    postal_code TEXT,
    country TEXT,
    website TEXT,
    website2 TEXT,
    facebook_url TEXT,
    twitter_url TEXT,
    linkedin_url TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE presenters (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    activity_oid TEXT,
    person_oid TEXT,
    role TEXT,
    sequence_number INTEGER,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE organizations (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT,
    description TEXT,
    location_oid TEXT,
    website TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE maps (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT,
    geographic INTEGER DEFAULT 0,
    sequence_number INTEGER,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE locations (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT,
    map_oid TEXT,
    latitude REAL,
    longitude REAL,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE tracks (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT,
    color TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE tags (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE entity_tags (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    tag_oid TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE assets (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    asset_type TEXT,
    asset_url TEXT,
    asset_path TEXT,
    thumbnail_url TEXT,
    caption TEXT,
    sequence_number INTEGER,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE attendees (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    ident TEXT,
    contact_id TEXT,
    messaging_id TEXT,
    first_name TEXT,
    last_name TEXT,
    suffix TEXT,
    display_name TEXT,
    ordered_display_name TEXT,
    job_title TEXT,
    organization_name TEXT,
    avatar_url TEXT,
    email TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE contacts (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    ident TEXT,
    first_name TEXT,
    last_name TEXT,
    suffix TEXT,
    display_name TEXT,
    job_title TEXT,
    organization_name TEXT,
    avatar_url TEXT,
    email TEXT,
    phone TEXT,
    status TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE bookmarks (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE compass_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    item_type TEXT,
    message TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE ratings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    rating INTEGER,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE reminders (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    remindable_type TEXT,
    start_datetime TEXT,
    fire_date TEXT,
    notification_state TEXT,
    last_sync TEXT,
    updated_by TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE schedule_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    name TEXT,
    description TEXT,
    location TEXT,
    latitude REAL,
    longitude REAL,
    start_datetime TEXT,
    end_datetime TEXT,
    status TEXT,
    is_editable INTEGER DEFAULT 0,
    organizer TEXT,
    attendee_oid TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE schedule_item_invitees (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    schedule_item_oid TEXT,
    ident TEXT,
    display_name TEXT,
    state TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE social_connections (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    social_network TEXT,
    url TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE notifications (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    message TEXT,
    nx_url TEXT,
    published_at TEXT,
    notification_state TEXT,
    last_sync TEXT,
    updated_by TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE user_groups (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    group_oid TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE group_restrictions (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    group_oid TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE deleted_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE event_settings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    attribute_name TEXT UNIQUE,
    attribute_value TEXT,
    clear_on_logout INTEGER DEFAULT 0,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE launch_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    display_name TEXT,
    icon_name TEXT,
    url TEXT,
    app_url TEXT,
    badgeable INTEGER DEFAULT 0,
    locked INTEGER DEFAULT 0,
    sequence_number INTEGER,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE list_templates (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT,
    javascript_template TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE surveys (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT,
    caption TEXT,
    survey_type TEXT,
    survey_id INTEGER,
    live INTEGER DEFAULT 0,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    tag_name TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE feed_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    verb TEXT,
    published TEXT,
    actor TEXT,
    object TEXT,
    target TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE unfiltered_feed_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    verb TEXT,
    published TEXT,
    actor TEXT,
    object TEXT,
    target TEXT,
    created_at TEXT,
    updated_at TEXT
);

-- Theme of the event (ThemeSync replaces its rows): app resources overridden by type and name,
-- e.g. ('color', 'nav_bar_background', '#003366').
CREATE TABLE theme_resources (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    resource_type TEXT,
    resource_name TEXT,
    value TEXT,
    created_at TEXT,
    updated_at TEXT
);

-- Schedule list of all activities: one row per activity and speaker, track and tag (filter columns
-- speaker_oid, track_oid, tag_oid); EventContentProvider groups by oid.
CREATE VIEW a_v_activity_tracks AS
SELECT a.oid AS oid,
       a.name AS activity_name,
       a.start_datetime AS start_datetime,
       a.end_datetime AS end_datetime,
       l.name AS location_name,
       t.name AS track_name,
       t.color AS track_color,
       (SELECT s.asset_url FROM assets s WHERE s.entity_table_name = 'activities' AND s.entity_record_oid = a.oid AND s.asset_type = 'IMAGE_MAIN' ORDER BY s.sequence_number LIMIT 1) AS asset_url,
       (SELECT COALESCE(si.oid, si.pk) FROM schedule_items si WHERE si.entity_table_name = 'activities' AND si.entity_record_oid = a.oid AND IFNULL(si.status, '') != 'deleted' LIMIT 1) AS schedule_item_oid,
       (SELECT b.oid FROM bookmarks b WHERE b.entity_table_name = 'activities' AND b.entity_record_oid = a.oid LIMIT 1) AS bookmark_oid,
       pr.person_oid AS speaker_oid,
       a.track_oid AS track_oid,
       et.tag_oid AS tag_oid
FROM activities a
LEFT JOIN locations l ON l.oid = a.location_oid
LEFT JOIN tracks t ON t.oid = a.track_oid
LEFT JOIN presenters pr ON pr.activity_oid = a.oid
LEFT JOIN entity_tags et ON et.entity_table_name = 'activities' AND et.entity_record_oid = a.oid;

-- My schedule: the user's schedule items (activities added and appointments). Invitation columns
-- come only for items the user did not make (is_editable = 0): one row per invitee there, and
-- EventContentProvider keeps the user's (my_invitation_ident) or none.
CREATE VIEW a_v_my_schedule_activity_tracks AS
SELECT si.oid AS oid,
       CASE WHEN si.entity_table_name = 'activities' THEN si.entity_record_oid END AS activity_oid,
       COALESCE(a.name, si.name) AS name,
       COALESCE(a.start_datetime, si.start_datetime) AS start_datetime,
       COALESCE(a.end_datetime, si.end_datetime) AS end_datetime,
       COALESCE(l.name, si.location) AS location_name,
       t.name AS track_name,
       t.color AS track_color,
       (SELECT s.asset_url FROM assets s WHERE s.entity_table_name = 'activities' AND s.entity_record_oid = a.oid AND s.asset_type = 'IMAGE_MAIN' ORDER BY s.sequence_number LIMIT 1) AS asset_url,
       si.is_editable AS is_editable,
       si.organizer AS organizer,
       (SELECT COUNT(*) FROM schedule_item_invitees c WHERE c.schedule_item_oid = si.oid) AS sent_invitees_count,
       inv.state AS my_invitation_state,
       inv.ident AS my_invitation_ident
FROM schedule_items si
LEFT JOIN activities a ON si.entity_table_name = 'activities' AND a.oid = si.entity_record_oid
LEFT JOIN locations l ON l.oid = a.location_oid
LEFT JOIN tracks t ON t.oid = a.track_oid
LEFT JOIN schedule_item_invitees inv ON inv.schedule_item_oid = si.oid AND IFNULL(si.is_editable, 0) = 0
WHERE IFNULL(si.status, '') != 'deleted';

-- Views the multi-level lists' scripts query: the entity's columns plus asset_path (main image) and
-- bookmark_oid, and the filter column of the view's name.
CREATE VIEW v_activities AS
SELECT a.*,
       (SELECT s.asset_path FROM assets s WHERE s.entity_table_name = 'activities' AND s.entity_record_oid = a.oid AND s.asset_type = 'IMAGE_MAIN' ORDER BY s.sequence_number LIMIT 1) AS asset_path,
       (SELECT b.oid FROM bookmarks b WHERE b.entity_table_name = 'activities' AND b.entity_record_oid = a.oid LIMIT 1) AS bookmark_oid
FROM activities a;

CREATE VIEW v_activity_tracks AS
SELECT v.*, t.name AS track_name, t.color AS track_color
FROM v_activities v
JOIN tracks t ON t.oid = v.track_oid;

CREATE VIEW v_activities_people AS
SELECT v.*, pr.person_oid AS person_oid
FROM v_activities v
JOIN presenters pr ON pr.activity_oid = v.oid;

CREATE VIEW v_activity_topic_tags AS
SELECT v.*, et.tag_oid AS tag_oid
FROM v_activities v
JOIN entity_tags et ON et.entity_table_name = 'activities' AND et.entity_record_oid = v.oid;

CREATE VIEW v_organizations AS
SELECT o.*,
       (SELECT s.asset_path FROM assets s WHERE s.entity_table_name = 'organizations' AND s.entity_record_oid = o.oid AND s.asset_type = 'IMAGE_MAIN' ORDER BY s.sequence_number LIMIT 1) AS asset_path,
       (SELECT b.oid FROM bookmarks b WHERE b.entity_table_name = 'organizations' AND b.entity_record_oid = o.oid LIMIT 1) AS bookmark_oid
FROM organizations o;

CREATE VIEW v_organization_category_tags AS
SELECT v.*, et.tag_oid AS tag_oid
FROM v_organizations v
JOIN entity_tags et ON et.entity_table_name = 'organizations' AND et.entity_record_oid = v.oid;

CREATE VIEW v_presenters AS
SELECT p.*,
       (SELECT s.asset_path FROM assets s WHERE s.entity_table_name = 'people' AND s.entity_record_oid = p.oid AND s.asset_type = 'IMAGE_MAIN' ORDER BY s.sequence_number LIMIT 1) AS asset_path,
       (SELECT b.oid FROM bookmarks b WHERE b.entity_table_name = 'people' AND b.entity_record_oid = p.oid LIMIT 1) AS bookmark_oid
FROM people p
WHERE p.oid IN (SELECT person_oid FROM presenters);

-- The organisers' messages as EventNotification rows (the notifications half of
-- EventNotificationsHandler's list query; the handler adds fired reminders itself).
CREATE VIEW v_notifications AS
SELECT 0 AS pk, NULL AS oid, 0 AS sort_order, oid AS entity_record_oid, 'notifications' AS entity_table_name,
       published_at AS created_at, last_sync AS last_sync, updated_at AS updated_at, updated_by AS updated_by,
       message AS notification_message, nx_url AS notification_url, NULL AS reminder_activity_name,
       NULL AS reminder_activity_oid, NULL AS reminder_activity_start_datetime,
       published_at AS received_at, notification_state AS notification_state
FROM notifications;

-- Beacon regions of the event (FLOW: BeaconRegionsActivity lists them, BeaconHistoryActivity names sightings by them).
CREATE TABLE beacon_regions (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT,
    proximity_uuid TEXT,
    major INTEGER,
    minor INTEGER,
    created_at TEXT,
    updated_at TEXT
);
