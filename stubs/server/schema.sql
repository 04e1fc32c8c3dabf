-- Stand-in for the back office's PostgreSQL database, written from the waiter app's own queries
-- (repository/ApiManager.java, service/SyncService.java, table_models/*Manager.java).
-- Every statement the app sends runs against these objects; functions do the work on the tables.
-- Rules the app relies on: rows are never deleted (IsActive = false instead) and every change
-- bumps "UpdatedAt" (trigger at the end), because the sync only fetches "UpdatedAt" > last seen.
SET client_min_messages = warning;

CREATE SCHEMA bill;
CREATE SCHEMA printer;
CREATE SCHEMA internal;

CREATE TYPE add_bill_course_modifier AS (modifier_id uuid, title varchar);
CREATE TYPE add_bill_course AS (course_id uuid, count numeric, modifiers add_bill_course_modifier[],
    discount integer, course_sale numeric, prize_type varchar, resign_min_count numeric);
CREATE TYPE insert_clientdeposit AS (deposit numeric, restaurant_id uuid);
CREATE TYPE printer.printer_setting AS (id uuid, department_id uuid, printer_name varchar, size integer,
    type integer, printer_type integer, model integer, is_active boolean, setting_type integer,
    course_category_id uuid, terminal_id uuid, is_cash_drawer boolean, cash_drawer_id integer,
    com_port varchar, baundrate integer, password varchar, width integer, extra uuid[]);

-- Settings and terminals ----------------------------------------------------------------------
CREATE TABLE "Restaurant" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(), "Title" text NOT NULL);
-- Exactly one row; the sync cross-joins it with "InternalSetting", which must not have "UpdatedAt".
CREATE TABLE "Setting" (
    "Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "SyncKey" uuid NOT NULL,                       -- this restaurant's "Restaurant"."Id"
    "Tax" integer NOT NULL DEFAULT 0,
    "TransitionTime" time NOT NULL DEFAULT '00:00', -- work day rolls over at this local time
    "AdminRole" uuid NOT NULL,                     -- "User"."Id" holding every permission
    "CourseButtonColor" bigint NOT NULL DEFAULT 0, "CourseTextColor" bigint NOT NULL DEFAULT 0,
    "CategoryButtonColor" bigint NOT NULL DEFAULT 0, "CategoryTextColor" bigint NOT NULL DEFAULT 0,
    "IsSharedPrintersForMobile" boolean NOT NULL DEFAULT false,
    "IsInviteClient" boolean NOT NULL DEFAULT false,
    "UpdatedAt" timestamptz NOT NULL DEFAULT now());
CREATE TABLE "InternalSetting" (
    "Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "DeviceId" text, "AuthKey" text, "MobileUrl" text);
CREATE TABLE "Version" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(), "MobileWaiter" real NOT NULL);
CREATE TABLE "Terminal" (
    "Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "Title" text, "Percent" integer, "DeviceName" text,
    "IsActive" boolean NOT NULL DEFAULT true,
    "IsMobile" boolean NOT NULL DEFAULT true,      -- the app registers itself without it
    "LastActivity" timestamptz DEFAULT now());

-- Staff ------------------------------------------------------------------------------------------
CREATE TABLE "Position" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(), "Name" text NOT NULL,
    "UpdatedAt" timestamptz NOT NULL DEFAULT now());
CREATE TABLE "User" (
    "Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "FirstName" text NOT NULL, "LastName" text, "Patronymic" text,
    "DeleteDate" timestamptz, "DeleteReason" text,
    "PositionId" uuid NOT NULL REFERENCES "Position",
    "CardCode" text, "Password" text,             -- plain; the device hashes both when it stores them
    "DeviceToken" text, "DeviceType" text,
    "UserType" integer NOT NULL DEFAULT 0, "IsConvert" boolean NOT NULL DEFAULT false,
    "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
CREATE TABLE "Permission" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(), "Name" text NOT NULL,
    "Section" text, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
CREATE TABLE "PermissionDefault" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "PermissionId" uuid NOT NULL REFERENCES "Permission", "PositionId" uuid NOT NULL REFERENCES "Position",
    "IsPermit" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
CREATE TABLE "UserPermission" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "UserId" uuid NOT NULL REFERENCES "User", "PermissionId" uuid NOT NULL REFERENCES "Permission",
    "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());

-- Menu and stock ---------------------------------------------------------------------------------
CREATE TABLE "Stock" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(), "Title" text NOT NULL,
    "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
CREATE TABLE "Department" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(), "Title" text NOT NULL,
    "StockId" uuid NOT NULL REFERENCES "Stock",
    "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
-- A department listed here for a user is hidden from that user on the device.
CREATE TABLE "UserDepartment" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "UserId" uuid NOT NULL REFERENCES "User", "DepartmentId" uuid NOT NULL REFERENCES "Department",
    "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
-- No column "ParentCategoryId" here: CategoryManager's sub-select binds that name to the link table.
CREATE TABLE "CourseCategory" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(), "Title" text NOT NULL,
    "DepartmentId" uuid NOT NULL REFERENCES "Department",
    "OnlineVisibility" boolean NOT NULL DEFAULT false,
    "TextColor" bigint NOT NULL DEFAULT 0, "ButtonColor" bigint NOT NULL DEFAULT 0,
    "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
CREATE TABLE "CourseCategoryCategory" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "ParentCategoryId" uuid NOT NULL REFERENCES "CourseCategory",
    "ChildCategoryId" uuid NOT NULL REFERENCES "CourseCategory",
    "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
CREATE TABLE "Course" (
    "Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "CourseCategoryId" uuid NOT NULL REFERENCES "CourseCategory",
    "Title" text NOT NULL, "Price" numeric(12,2) NOT NULL DEFAULT 0,
    "IsVisible" boolean NOT NULL DEFAULT true, "IsPiece" boolean NOT NULL DEFAULT false,
    "IsNew" boolean NOT NULL DEFAULT false, "PrepareTime" integer,
    "IsException" boolean NOT NULL DEFAULT false,   -- tax is not added to the price
    "PriceForOnlineOrder" numeric(12,2) NOT NULL DEFAULT 0,
    "OnlineOrder" boolean NOT NULL DEFAULT false, "OnlineVisibility" boolean NOT NULL DEFAULT false,
    "Tax" integer NOT NULL DEFAULT 0, "ParentId" uuid, "ParentCourseId" uuid,
    "ButtonColor" bigint NOT NULL DEFAULT 0, "TextColor" bigint NOT NULL DEFAULT 0,
    "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
-- Portions left; no row or NULL = unlimited, 0 = sold out.
CREATE TABLE "CourseCount" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "CourseId" uuid NOT NULL UNIQUE REFERENCES "Course", "CountLeft" numeric,
    "UpdatedAt" timestamptz NOT NULL DEFAULT now());
-- Free-text notes from the device are stored here as inactive modifiers.
CREATE TABLE "Modifier" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(), "Title" text NOT NULL,
    "Price" numeric(12,2) NOT NULL DEFAULT 0,
    "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());

-- Floor ------------------------------------------------------------------------------------------
CREATE TABLE "Hall" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(), "Title" text NOT NULL,
    "WorkDate" date, "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
-- "Plan": <plan><item type="1" id="TABLE_ID" number=".." x=".." y=".." angle="0" picture="table1.png"/></plan>
CREATE TABLE "HallPlan" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "HallId" uuid NOT NULL REFERENCES "Hall", "WorkDate" date NOT NULL, "Plan" text,
    "IsDefault" boolean NOT NULL DEFAULT false,
    "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
CREATE TABLE "Table" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(), "Number" text NOT NULL,
    "HallId" uuid NOT NULL REFERENCES "Hall", "HallPlanId" uuid REFERENCES "HallPlan",
    "ServicePercent" integer NOT NULL DEFAULT 0, "Deposit" numeric(12,2) NOT NULL DEFAULT 0,
    "TimePrice" numeric(12,2) NOT NULL DEFAULT 0,   -- per minute; > 0 = billed by time
    "TimeMinimum" integer NOT NULL DEFAULT 0,       -- minutes
    "IsTimeDiscount" boolean NOT NULL DEFAULT false, "IsTimeService" boolean NOT NULL DEFAULT false,
    "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());

-- Clients and marketing --------------------------------------------------------------------------
CREATE TABLE "Client" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "FirstName" text, "LastName" text, "Patronymic" text, "Phone" text, "Email" text,
    "Sex" boolean, "Birthday" date, "IsActivated" boolean NOT NULL DEFAULT false,
    "IsSync" boolean NOT NULL DEFAULT true,         -- false: registered from a device
    "UpdatedAt" timestamptz NOT NULL DEFAULT now());
CREATE TABLE "ClientRestaurant" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "ClientId" uuid NOT NULL REFERENCES "Client", "IsIgnored" boolean NOT NULL DEFAULT false,
    "CreatedAt" timestamptz NOT NULL DEFAULT now(), "ReferalClientId" uuid,
    "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
CREATE TABLE "ClientCard" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "ClientId" uuid NOT NULL REFERENCES "Client", "RestaurantId" uuid NOT NULL, "FromRestaurantId" uuid NOT NULL,
    "CardCode" text, "CardNumber" text,
    "Discount" integer NOT NULL DEFAULT 0, "AccumulationAccount" integer NOT NULL DEFAULT 0,
    "ValidTo" date, "MarketingEventId" uuid,
    "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
CREATE TABLE "ClientRestaurantCode" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "ClientId" uuid NOT NULL REFERENCES "Client", "Code" text NOT NULL,   -- 6-digit personal code
    "IsActivated" boolean NOT NULL DEFAULT false, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
-- Prepaid balance of a client in a restaurant (answered by web query type 5).
CREATE TABLE "ClientDeposit" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "ClientId" uuid NOT NULL REFERENCES "Client", "RestaurantId" uuid NOT NULL,
    "Deposit" numeric(12,2) NOT NULL DEFAULT 0, "UpdatedAt" timestamptz NOT NULL DEFAULT now(),
    UNIQUE ("ClientId", "RestaurantId"));
CREATE TABLE "TableReserved" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "ClientId" uuid, "TableId" uuid REFERENCES "Table", "DateTime" timestamptz,
    "Description" text, "ContactInformation" text, "ForWhom" text,
    "Status" integer NOT NULL DEFAULT 0, "WorkDate" date, "PeopleCount" integer NOT NULL DEFAULT 0,
    "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
-- EventType 1 course set, 2 course sale, 3 closed-bill prize, 4 levels, 5 discount prize; Days =
-- weekday bits (127 every day); TotalPrizesCount 0 = unlimited; "Conditions" is JSON text.
CREATE TABLE "MarketingEvent" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "EventType" integer NOT NULL, "Title" text NOT NULL, "Validity" integer,
    "DateFrom" date, "DateTo" date, "Days" integer NOT NULL DEFAULT 127,
    "TimeStart" time, "TimeEnd" time, "Status" integer NOT NULL DEFAULT 1, "Conditions" text,
    "IsOrder" boolean NOT NULL DEFAULT false, "IsClientOnly" boolean NOT NULL DEFAULT false,
    "IsInventory" boolean NOT NULL DEFAULT false,
    "TotalPrizesCount" integer NOT NULL DEFAULT 0, "WinnedPrizesCount" integer NOT NULL DEFAULT 0,
    "ParentId" uuid, "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
CREATE TABLE "MarketingBonus" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "MarketingEventId" uuid NOT NULL REFERENCES "MarketingEvent",
    "FromBillId" uuid, "ToBillId" uuid, "BillCourseId" uuid, "ClientCardId" uuid, "CourseId" uuid,
    "FromClientId" uuid, "ReceivedDateTime" timestamptz, "TookDateTime" timestamptz, "Type" text,
    "Quantity" numeric NOT NULL DEFAULT 0, "Value" numeric NOT NULL DEFAULT 0, "Amount" numeric NOT NULL DEFAULT 0,
    "Validity" date, "Status" integer NOT NULL DEFAULT 0, "IsActivity" boolean NOT NULL DEFAULT true,
    "ValidInterval" integer NOT NULL DEFAULT 0, "Level" integer NOT NULL DEFAULT 0,
    "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());

-- Bills ------------------------------------------------------------------------------------------
-- BillType 0 = open, 1 = closed by the waiter (pre-check). Amounts are kept by internal.recalc_bill.
CREATE TABLE "Bill" (
    "Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "Number" integer NOT NULL,                     -- from 1 per work date
    "WaiterId" uuid, "TableId" uuid, "ClientId" uuid, "ClientCardId" uuid,
    "GuestHostessId" uuid, "TableReserveId" uuid, "TerminalId" uuid NOT NULL,
    "WorkDate" date NOT NULL, "OpenDate" timestamptz NOT NULL DEFAULT now(), "CloseDate" timestamptz,
    "BillType" integer NOT NULL DEFAULT 0,
    "Service" integer NOT NULL DEFAULT 0, "Discount" integer NOT NULL DEFAULT 0,
    "DiscountSum" numeric(12,2) NOT NULL DEFAULT 0, "PeopleCount" integer NOT NULL DEFAULT 1,
    "TableDeposit" numeric(12,2) NOT NULL DEFAULT 0, "AccumulationAccount" integer NOT NULL DEFAULT 0,
    "IsAccumulation" boolean NOT NULL DEFAULT false, "Tax" integer NOT NULL DEFAULT 0,
    "CoursesAmount" numeric(12,2) NOT NULL DEFAULT 0, "Entry" numeric(12,2) NOT NULL DEFAULT 0,
    "DiscountAmount" numeric(12,2) NOT NULL DEFAULT 0, "ServiceAmount" numeric(12,2) NOT NULL DEFAULT 0,
    "TaxSum" numeric(12,2) NOT NULL DEFAULT 0, "AccumulationSum" integer NOT NULL DEFAULT 0,
    "Amount" numeric(12,2) NOT NULL DEFAULT 0,
    "Deposit" numeric(12,2),                       -- NULL = client deposit not fetched yet
    "CardCode" text, "Description" text, "PayDescription" text, "Information" text,
    "IsOnline" boolean NOT NULL DEFAULT false, "Color" bigint NOT NULL DEFAULT 0,
    "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
CREATE TABLE "BillCourse" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "BillId" uuid NOT NULL REFERENCES "Bill", "CourseId" uuid NOT NULL REFERENCES "Course",
    "DepartmentId" uuid NOT NULL, "CourseCount" numeric NOT NULL,
    "CoursePrice" numeric(12,2) NOT NULL DEFAULT 0,  -- course + modifier prices
    "CourseSale" numeric(12,2) NOT NULL DEFAULT 0,   -- unit price charged (promo price on promo lines)
    "CourseAmount" numeric(12,2) NOT NULL DEFAULT 0, -- count * sale * (1 + (tax - discount) / 100)
    "Discount" integer NOT NULL DEFAULT 0, "Tax" integer NOT NULL DEFAULT 0,
    "IsException" boolean NOT NULL DEFAULT false, "TimeAdd" timestamptz NOT NULL DEFAULT clock_timestamp(),
    "MarketingEventId" uuid, "ResignMinCount" numeric NOT NULL DEFAULT 0,
    "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
CREATE TABLE "BillCourseModifier" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "BillCourseId" uuid NOT NULL REFERENCES "BillCourse", "ModifierId" uuid NOT NULL REFERENCES "Modifier",
    "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
CREATE TABLE "BillTable" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "BillId" uuid NOT NULL REFERENCES "Bill", "TableId" uuid NOT NULL REFERENCES "Table",
    "TimePrice" numeric(12,2) NOT NULL DEFAULT 0, "TimeMinimum" integer NOT NULL DEFAULT 0,
    "TimeStart" timestamptz, "TimeEnd" timestamptz,
    "TimeAmount" integer NOT NULL DEFAULT 0,          -- minutes counted
    "Amount" numeric(12,2) NOT NULL DEFAULT 0, "DateTime" timestamptz NOT NULL DEFAULT now(),
    "IsTimeDiscount" boolean NOT NULL DEFAULT false, "IsTimeService" boolean NOT NULL DEFAULT false,
    "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
-- One kitchen slip per bill line. The kitchen sets IsDone/TimeEnd; RunerStatus 0 waiting for a
-- runner, 1 taken by a runner, 2 confirmed by the waiter.
CREATE TABLE "SlipData" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "UserId" uuid, "RunerId" uuid, "BillId" uuid NOT NULL REFERENCES "Bill",
    "BillCourseId" uuid NOT NULL REFERENCES "BillCourse", "CourseId" uuid NOT NULL, "TableId" uuid,
    "TimeEnd" timestamptz, "RunerStatus" integer NOT NULL DEFAULT 0, "WorkDate" date NOT NULL,
    "IsDone" boolean NOT NULL DEFAULT false, "IsShow" boolean NOT NULL DEFAULT false,
    "IsResign" boolean NOT NULL DEFAULT false,
    "IsActive" boolean NOT NULL DEFAULT true, "UpdatedAt" timestamptz NOT NULL DEFAULT now());
-- A guest's call from the table; the device shows it once and clears "IsActiveMobile".
CREATE TABLE "BillCall" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "BillId" uuid NOT NULL REFERENCES "Bill", "Description" text,
    "IsActiveMobile" boolean NOT NULL DEFAULT true, "CreatedAt" timestamptz NOT NULL DEFAULT now());
-- Deposits written onto a bill by "setClientDeposit".
CREATE TABLE "BillClientDeposit" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "BillId" uuid NOT NULL REFERENCES "Bill", "ClientId" uuid NOT NULL, "RestaurantId" uuid NOT NULL,
    "Deposit" numeric(12,2) NOT NULL, "CreatedAt" timestamptz NOT NULL DEFAULT now());
-- What was voided, by whom and why.
CREATE TABLE "ResignLog" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "BillCourseId" uuid, "BillTableId" uuid, "Count" numeric, "Reason" text,
    "TerminalId" uuid, "UserId" uuid, "AccessUserId" uuid, "IsCard" boolean,
    "DateTime" timestamptz NOT NULL DEFAULT now());

-- Requests the device polls (type 5 client/deposit lookup, type 8 prize budget) ------------------
CREATE TABLE internal."WebQuery" ("Id" integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    "ClientRestaurantId" uuid, "IsGlobal" boolean, "Query" bytea, "Flag" boolean, "Type" integer,
    "Status" integer NOT NULL DEFAULT 0,            -- 0 new, 2 done, 3 unknown type
    "Result" bytea, "CreatedAt" timestamptz NOT NULL DEFAULT now());
-- The app deletes through the unqualified name "WebQuery" (ApiManager.generateRemoveWebRequest).
CREATE VIEW "WebQuery" AS SELECT * FROM internal."WebQuery";

-- Printing: the back office prints; jobs queue in printer."PrintJob" --------------------------
CREATE TABLE printer."Printer" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(), "Title" text NOT NULL,
    "Type" integer NOT NULL DEFAULT 0, "Model" integer NOT NULL DEFAULT 0, "ComPort" text,
    "Baundrate" integer NOT NULL DEFAULT 0,
    "IsActive" boolean NOT NULL DEFAULT true, "IsServer" boolean NOT NULL DEFAULT false);
-- SettingType 2 = mobile; TerminalId NULL = shared by all devices.
CREATE TABLE printer."PrinterSetting" ("Id" uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    "TerminalId" uuid, "DepartmentId" uuid, "CourseCategoryId" uuid, "PrinterName" text,
    "Size" integer NOT NULL DEFAULT 80, "Type" integer NOT NULL DEFAULT 0,
    "PrinterType" integer NOT NULL DEFAULT 0, "Model" integer NOT NULL DEFAULT 0,
    "IsActive" boolean NOT NULL DEFAULT true, "IsServicePrint" boolean NOT NULL DEFAULT false,
    "IsTestPrint" boolean NOT NULL DEFAULT false, "SettingType" integer NOT NULL DEFAULT 2,
    "IsCashDrawer" boolean NOT NULL DEFAULT false, "CashDrawerId" integer NOT NULL DEFAULT 0,
    "ComPort" text, "Baundrate" integer NOT NULL DEFAULT 0, "Password" text,
    "Width" integer NOT NULL DEFAULT 0, "Extra" uuid[] NOT NULL DEFAULT '{}');
CREATE TABLE printer."PrintJob" ("Id" integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    "Kind" text NOT NULL,                           -- 'kitchen' | 'bill' | 'test'
    "TerminalId" uuid, "PrinterSettingId" uuid, "BillId" uuid, "Payload" jsonb,
    "Status" integer NOT NULL DEFAULT 0, "CreatedAt" timestamptz NOT NULL DEFAULT now());

-- Shared rules ---------------------------------------------------------------------------------
CREATE FUNCTION internal.touch_updated_at() RETURNS trigger LANGUAGE plpgsql AS
$$ BEGIN NEW."UpdatedAt" := now(); RETURN NEW; END $$;

-- Work date in the session's time zone (the driver sets it to the device's), shifted back by the
-- transition time, as the device computes it (db_tables/local_scheme/SettingTable.getWorkDate).
CREATE FUNCTION "getWorkDate"() RETURNS date LANGUAGE sql STABLE AS
$$ SELECT (localtimestamp - COALESCE((SELECT "TransitionTime" FROM "Setting" LIMIT 1), '00:00')::interval)::date $$;

CREATE FUNCTION "is_invite_client"() RETURNS boolean LANGUAGE sql STABLE AS
$$ SELECT COALESCE((SELECT "IsInviteClient" FROM "Setting" LIMIT 1), false) $$;

-- Open = active, BillType 0 and of the current work date (the app's own rule, ApiManager.checkIfBillClosed).
CREATE FUNCTION internal.is_open(p_bill uuid) RETURNS boolean LANGUAGE sql STABLE AS
$$ SELECT COALESCE((SELECT "IsActive" AND "BillType" = 0 AND "WorkDate" = "getWorkDate"()
                    FROM "Bill" WHERE "Id" = p_bill), false) $$;

CREATE FUNCTION internal.line_amount(p_count numeric, p_sale numeric, p_tax integer, p_exception boolean,
    p_discount integer) RETURNS numeric LANGUAGE sql IMMUTABLE AS
$$ SELECT round(p_count * p_sale * (1 + ((CASE WHEN p_exception THEN 0 ELSE p_tax END) - p_discount) / 100.0), 2) $$;

-- Bill totals from its active lines and time tables.
CREATE FUNCTION internal.recalc_bill(p_bill uuid) RETURNS void LANGUAGE sql AS $$
WITH s AS (
    SELECT (SELECT COALESCE(sum("CourseAmount"), 0) FROM "BillCourse" WHERE "BillId" = p_bill AND "IsActive")
         + (SELECT COALESCE(sum("Amount"), 0) FROM "BillTable" WHERE "BillId" = p_bill AND "IsActive") AS total,
           (SELECT COALESCE(sum(CASE WHEN "IsException" THEN 0
                                     ELSE round("CourseCount" * "CourseSale" * "Tax" / 100.0, 2) END), 0)
            FROM "BillCourse" WHERE "BillId" = p_bill AND "IsActive") AS tax),
d AS (
    SELECT s.total, s.tax, LEAST(s.total, round(s.total * b."Discount" / 100.0, 2) + b."DiscountSum") AS disc
    FROM s, "Bill" b WHERE b."Id" = p_bill)
UPDATE "Bill" b SET "CoursesAmount" = d.total, "TaxSum" = d.tax, "DiscountAmount" = d.disc,
    "ServiceAmount" = round((d.total - d.disc) * b."Service" / 100.0, 2),
    "Amount" = d.total - d.disc + round((d.total - d.disc) * b."Service" / 100.0, 2),
    "AccumulationSum" = CASE WHEN b."IsAccumulation" THEN round((d.total - d.disc) * b."AccumulationAccount" / 100.0) ELSE 0 END
FROM d WHERE b."Id" = p_bill
$$;

-- Stops a running timer: minutes rounded up, charged for at least "TimeMinimum".
CREATE FUNCTION internal.stop_timer(p_bill_table uuid) RETURNS void LANGUAGE sql AS $$
UPDATE "BillTable" SET "TimeEnd" = now(),
    "TimeAmount" = ceil(extract(epoch FROM now() - "TimeStart") / 60),
    "Amount" = GREATEST(ceil(extract(epoch FROM now() - "TimeStart") / 60), "TimeMinimum") * "TimePrice"
WHERE "Id" = p_bill_table
$$;

-- Adds lines to an open bill: 1 = bill not open, 2 = unknown or inactive course, 0 = done.
-- Plain lines are charged at course + modifier prices; promo lines (p_event) at the element's
-- course_sale/discount and get a "MarketingBonus" each. Stock was reserved before by
-- "course_count_set_count". One kitchen print job per department.
CREATE FUNCTION internal.add_lines(p_terminal uuid, p_bill uuid, p_items add_bill_course[], p_event uuid,
    p_client uuid) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
    b "Bill"; e record; c record; m add_bill_course_modifier;
    v_line uuid; v_mod uuid; v_price numeric; v_sale numeric; v_disc integer; v_lines uuid[] := '{}';
BEGIN
    SELECT * INTO b FROM "Bill" WHERE "Id" = p_bill FOR UPDATE;
    IF NOT FOUND OR NOT internal.is_open(p_bill) THEN RETURN 1; END IF;
    IF EXISTS (SELECT 1 FROM unnest(p_items) i LEFT JOIN "Course" co ON co."Id" = i.course_id
               WHERE co."Id" IS NULL OR NOT co."IsActive") THEN RETURN 2; END IF;
    FOR e IN SELECT * FROM unnest(p_items) LOOP
        SELECT co.*, cat."DepartmentId" AS dep INTO c
        FROM "Course" co JOIN "CourseCategory" cat ON cat."Id" = co."CourseCategoryId" WHERE co."Id" = e.course_id;
        v_price := c."Price" + COALESCE((SELECT sum(md."Price") FROM unnest(e.modifiers) x
                                         JOIN "Modifier" md ON md."Id" = x.modifier_id AND md."IsActive"), 0);
        v_sale := CASE WHEN p_event IS NULL THEN v_price ELSE COALESCE(e.course_sale, v_price) END;
        v_disc := CASE WHEN p_event IS NULL THEN 0 ELSE COALESCE(e.discount, 0) END;
        INSERT INTO "BillCourse" ("BillId", "CourseId", "DepartmentId", "CourseCount", "CoursePrice", "CourseSale",
            "CourseAmount", "Discount", "Tax", "IsException", "MarketingEventId", "ResignMinCount")
        VALUES (p_bill, e.course_id, c.dep, e.count, v_price, v_sale,
            internal.line_amount(e.count, v_sale, c."Tax", c."IsException", v_disc), v_disc, c."Tax",
            c."IsException", p_event, COALESCE(e.resign_min_count, 0))
        RETURNING "Id" INTO v_line;
        v_lines := v_lines || v_line;
        FOREACH m IN ARRAY COALESCE(e.modifiers, '{}') LOOP
            SELECT "Id" INTO v_mod FROM "Modifier" WHERE "Id" = m.modifier_id;
            IF v_mod IS NULL THEN
                INSERT INTO "Modifier" ("Title", "IsActive") VALUES (COALESCE(m.title, ''), false) RETURNING "Id" INTO v_mod;
            END IF;
            INSERT INTO "BillCourseModifier" ("BillCourseId", "ModifierId") VALUES (v_line, v_mod);
        END LOOP;
        INSERT INTO "SlipData" ("UserId", "BillId", "BillCourseId", "CourseId", "TableId", "WorkDate")
        VALUES (b."WaiterId", p_bill, v_line, e.course_id, b."TableId", b."WorkDate");
        IF p_event IS NOT NULL THEN
            INSERT INTO "MarketingBonus" ("MarketingEventId", "FromBillId", "ToBillId", "BillCourseId", "ClientCardId",
                "CourseId", "FromClientId", "ReceivedDateTime", "TookDateTime", "Type", "Quantity", "Value", "Amount", "Status")
            SELECT p_event, p_bill, p_bill, v_line, b."ClientCardId", e.course_id, p_client, now(), now(),
                   e.prize_type, e.count, v_sale, bc."CourseAmount", 1
            FROM "BillCourse" bc WHERE bc."Id" = v_line;
        END IF;
    END LOOP;
    INSERT INTO printer."PrintJob" ("Kind", "TerminalId", "PrinterSettingId", "BillId", "Payload")
    SELECT 'kitchen', p_terminal,
           (SELECT ps."Id" FROM printer."PrinterSetting" ps WHERE ps."IsActive" AND ps."DepartmentId" = bc."DepartmentId" LIMIT 1),
           p_bill, jsonb_build_object('department_id', bc."DepartmentId", 'bill_number', b."Number",
               'lines', jsonb_agg(jsonb_build_object('bill_course_id', bc."Id", 'course', co."Title", 'count', bc."CourseCount")))
    FROM "BillCourse" bc JOIN "Course" co ON co."Id" = bc."CourseId"
    WHERE bc."Id" = ANY (v_lines) GROUP BY bc."DepartmentId";
    PERFORM internal.recalc_bill(p_bill);
    RETURN 0;
END $$;

-- Bills ------------------------------------------------------------------------------------------
-- select "setBill"(...) is read by the app as composite text "(Id,Number)". Idempotent on p_bill,
-- which the device generates and re-sends on retry.
CREATE FUNCTION "setBill"(p_waiter uuid, p_table uuid, p_client uuid, p_card uuid, p_terminal uuid,
    p_service integer, p_discount integer, p_discount_sum numeric, p_people integer, p_description varchar,
    p_information varchar, p_table_deposit numeric, p_accumulation integer, p_guest_hostess uuid,
    p_table_reserve uuid, p_bill uuid, OUT "Id" uuid, OUT "Number" integer) LANGUAGE plpgsql AS $$
#variable_conflict use_column
DECLARE v_date date := "getWorkDate"();
BEGIN
    SELECT b."Id", b."Number" INTO "Id", "Number" FROM "Bill" b WHERE b."Id" = p_bill;
    IF FOUND THEN RETURN; END IF;
    IF NOT EXISTS (SELECT 1 FROM "User" u WHERE u."Id" = p_waiter AND u."IsActive") THEN
        RAISE EXCEPTION 'unknown waiter %', p_waiter;
    END IF;
    PERFORM pg_advisory_xact_lock(hashtext('Bill.Number'));
    INSERT INTO "Bill" ("Id", "Number", "WaiterId", "TableId", "ClientId", "ClientCardId", "GuestHostessId",
        "TableReserveId", "TerminalId", "WorkDate", "Service", "Discount", "DiscountSum", "PeopleCount",
        "Description", "Information", "TableDeposit", "AccumulationAccount", "IsAccumulation", "Tax", "CardCode")
    VALUES (COALESCE(p_bill, gen_random_uuid()),
        (SELECT COALESCE(max(b."Number"), 0) + 1 FROM "Bill" b WHERE b."WorkDate" = v_date),
        p_waiter, p_table, p_client, p_card, p_guest_hostess, p_table_reserve, p_terminal, v_date,
        COALESCE(p_service, 0), COALESCE(p_discount, 0), COALESCE(p_discount_sum, 0), COALESCE(p_people, 1),
        p_description, p_information, COALESCE(p_table_deposit, 0), COALESCE(p_accumulation, 0),
        COALESCE(p_accumulation, 0) > 0, (SELECT s."Tax" FROM "Setting" s LIMIT 1),
        (SELECT cc."CardCode" FROM "ClientCard" cc WHERE cc."Id" = p_card))
    RETURNING "Bill"."Id", "Bill"."Number" INTO "Id", "Number";
    PERFORM internal.recalc_bill("Id");
END $$;

CREATE FUNCTION "updatebill"(p_bill uuid, p_waiter uuid, p_client uuid, p_card uuid, p_table uuid,
    p_service integer, p_discount integer, p_discount_sum numeric, p_people integer, p_description varchar,
    p_table_deposit numeric, p_accumulation integer, p_guest_hostess uuid, p_table_reserve uuid)
    RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    IF NOT internal.is_open(p_bill) THEN RAISE EXCEPTION 'bill % is not open', p_bill; END IF;
    UPDATE "SlipData" SET "UserId" = p_waiter, "TableId" = p_table
    WHERE "BillId" = p_bill AND ("UserId" IS DISTINCT FROM p_waiter OR "TableId" IS DISTINCT FROM p_table);
    UPDATE "Bill" SET "WaiterId" = p_waiter, "ClientId" = p_client, "ClientCardId" = p_card, "TableId" = p_table,
        "Service" = COALESCE(p_service, 0), "Discount" = COALESCE(p_discount, 0),
        "DiscountSum" = COALESCE(p_discount_sum, 0), "PeopleCount" = COALESCE(p_people, 1),
        "Description" = p_description, "TableDeposit" = COALESCE(p_table_deposit, 0),
        "AccumulationAccount" = COALESCE(p_accumulation, 0), "IsAccumulation" = COALESCE(p_accumulation, 0) > 0,
        "GuestHostessId" = p_guest_hostess, "TableReserveId" = p_table_reserve,
        "CardCode" = (SELECT "CardCode" FROM "ClientCard" WHERE "Id" = p_card)
    WHERE "Id" = p_bill;
    PERFORM internal.recalc_bill(p_bill);
END $$;

-- Closes (pre-checks) an open bill: running timers stop, BillType 1, CloseDate set, bill printed.
CREATE FUNCTION "billClose"(p_bill uuid, p_changer uuid) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    IF NOT internal.is_open(p_bill) THEN RAISE EXCEPTION 'bill % is not open', p_bill; END IF;
    PERFORM internal.stop_timer("Id") FROM "BillTable"
    WHERE "BillId" = p_bill AND "IsActive" AND "TimeStart" IS NOT NULL AND "TimeEnd" IS NULL;
    PERFORM internal.recalc_bill(p_bill);
    UPDATE "Bill" SET "BillType" = 1, "CloseDate" = now() WHERE "Id" = p_bill;
    INSERT INTO printer."PrintJob" ("Kind", "TerminalId", "BillId", "Payload")
    SELECT 'bill', b."TerminalId", b."Id", jsonb_build_object('number', b."Number", 'amount', b."Amount", 'changer', p_changer)
    FROM "Bill" b WHERE b."Id" = p_bill;
END $$;

-- Takes (bill, changer) like "billClose". A bill with active lines or time tables is kept (error);
-- an empty one is deactivated, never deleted, so devices see it go.
CREATE FUNCTION "billDeleteIsEmpty"(p_bill uuid, p_changer uuid) RETURNS boolean LANGUAGE plpgsql AS $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM "Bill" WHERE "Id" = p_bill AND "IsActive") THEN
        RAISE EXCEPTION 'no bill %', p_bill;
    END IF;
    IF EXISTS (SELECT 1 FROM "BillCourse" WHERE "BillId" = p_bill AND "IsActive")
       OR EXISTS (SELECT 1 FROM "BillTable" WHERE "BillId" = p_bill AND "IsActive") THEN
        RAISE EXCEPTION 'bill % is not empty', p_bill;
    END IF;
    UPDATE "Bill" SET "IsActive" = false WHERE "Id" = p_bill;
    RETURN true;
END $$;

CREATE FUNCTION "setClientDeposit"(p_client uuid, p_bill uuid, p_deposits insert_clientdeposit[])
    RETURNS void LANGUAGE sql AS $$
DELETE FROM "BillClientDeposit" WHERE "BillId" = p_bill;
INSERT INTO "BillClientDeposit" ("BillId", "ClientId", "RestaurantId", "Deposit")
SELECT p_bill, p_client, d.restaurant_id, COALESCE(d.deposit, 0) FROM unnest(p_deposits) d;
$$;

-- Stock --------------------------------------------------------------------------------------------
-- Rows = courses short of the requested total (title, portions left); then nothing is reserved.
-- No rows = every limited course was reduced by its requested total.
CREATE FUNCTION "course_count_set_count"(p_items add_bill_course[])
    RETURNS TABLE ("CourseTitle" varchar, "Order" numeric) LANGUAGE plpgsql AS $$
BEGIN
    PERFORM 1 FROM "CourseCount" cc WHERE cc."CourseId" IN (SELECT i.course_id FROM unnest(p_items) i) FOR UPDATE;
    RETURN QUERY
    SELECT co."Title"::varchar, cc."CountLeft"
    FROM (SELECT i.course_id, sum(i.count) AS n FROM unnest(p_items) i GROUP BY i.course_id) q
    JOIN "CourseCount" cc ON cc."CourseId" = q.course_id JOIN "Course" co ON co."Id" = q.course_id
    WHERE cc."CountLeft" < q.n;
    IF FOUND THEN RETURN; END IF;
    UPDATE "CourseCount" cc SET "CountLeft" = cc."CountLeft" - q.n
    FROM (SELECT i.course_id, sum(i.count) AS n FROM unnest(p_items) i GROUP BY i.course_id) q
    WHERE cc."CourseId" = q.course_id AND cc."CountLeft" IS NOT NULL;
END $$;

CREATE FUNCTION "course_count_return_count"(p_items add_bill_course[]) RETURNS void LANGUAGE sql AS $$
UPDATE "CourseCount" cc SET "CountLeft" = cc."CountLeft" + q.n
FROM (SELECT i.course_id, sum(i.count) AS n FROM unnest(p_items) i GROUP BY i.course_id) q
WHERE cc."CourseId" = q.course_id AND cc."CountLeft" IS NOT NULL;
$$;

-- Lines ----------------------------------------------------------------------------------------------
-- 0 = added; 1 = bill not open; 2 = unknown or inactive course. p_flag is not used.
CREATE FUNCTION bill."set_bill_course_v2"(p_terminal uuid, p_bill uuid, p_flag boolean, p_items add_bill_course[])
    RETURNS integer LANGUAGE sql AS $$ SELECT internal.add_lines(p_terminal, p_bill, p_items, NULL, NULL) $$;

-- Prize courses of a type 1/2 promotion: 0 = added, 1 = event not running or bill not open,
-- 2 = unknown course. The prize budget was taken by web query type 8 beforehand.
CREATE FUNCTION "set_marketing1_2_bonus"(p_unused uuid, p_event uuid, p_terminal uuid, p_bill uuid,
    p_client uuid, p_bill2 uuid, p_flag boolean, p_items add_bill_course[]) RETURNS integer LANGUAGE sql AS $$
SELECT CASE WHEN EXISTS (SELECT 1 FROM "MarketingEvent" WHERE "Id" = p_event AND "IsActive" AND "Status" = 1)
            THEN internal.add_lines(p_terminal, p_bill, p_items, p_event, p_client) ELSE 1 END
$$;

-- Withdraws a promotion from a bill: its prize lines and bonuses go inactive.
CREATE FUNCTION "set_marketing1_cancel"(p_bill uuid, p_event uuid, p_changer uuid, p_reason varchar)
    RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    IF NOT internal.is_open(p_bill) THEN RAISE EXCEPTION 'bill % is not open', p_bill; END IF;
    UPDATE "SlipData" SET "IsResign" = true WHERE "BillCourseId" IN
        (SELECT "Id" FROM "BillCourse" WHERE "BillId" = p_bill AND "MarketingEventId" = p_event AND "IsActive");
    INSERT INTO "ResignLog" ("BillCourseId", "Count", "Reason", "TerminalId")
    SELECT "Id", "CourseCount", p_reason, p_changer FROM "BillCourse"
    WHERE "BillId" = p_bill AND "MarketingEventId" = p_event AND "IsActive";
    UPDATE "BillCourse" SET "IsActive" = false WHERE "BillId" = p_bill AND "MarketingEventId" = p_event AND "IsActive";
    UPDATE "MarketingBonus" SET "IsActive" = false WHERE "FromBillId" = p_bill AND "MarketingEventId" = p_event AND "IsActive";
    PERFORM internal.recalc_bill(p_bill);
END $$;

-- Closed-bill prize (type 3; type 5 below): false if the event or bill is unknown or the prizes
-- are used up; else one "MarketingBonus" for the bill's client and card, valid "Validity" days.
CREATE FUNCTION internal.grant_bonus(p_event uuid, p_bill uuid, p_client uuid, p_type varchar, p_value numeric,
    p_amount numeric) RETURNS boolean LANGUAGE plpgsql AS $$
DECLARE ev "MarketingEvent"; b "Bill";
BEGIN
    SELECT * INTO ev FROM "MarketingEvent" WHERE "Id" = p_event AND "IsActive" FOR UPDATE;
    IF NOT FOUND THEN RETURN false; END IF;
    SELECT * INTO b FROM "Bill" WHERE "Id" = p_bill AND "IsActive";
    IF NOT FOUND OR (ev."TotalPrizesCount" > 0 AND ev."WinnedPrizesCount" >= ev."TotalPrizesCount") THEN
        RETURN false;
    END IF;
    INSERT INTO "MarketingBonus" ("MarketingEventId", "FromBillId", "ClientCardId", "FromClientId",
        "ReceivedDateTime", "Type", "Quantity", "Value", "Amount", "Validity", "ValidInterval")
    VALUES (p_event, p_bill, b."ClientCardId", COALESCE(p_client, b."ClientId"), now(), p_type, 1,
        COALESCE(p_value, 0), COALESCE(p_amount, 0), "getWorkDate"() + COALESCE(ev."Validity", 0), COALESCE(ev."Validity", 0));
    UPDATE "MarketingEvent" SET "WinnedPrizesCount" = "WinnedPrizesCount" + 1 WHERE "Id" = p_event;
    RETURN true;
END $$;

CREATE FUNCTION "set_marketing3_bonus"(p_event uuid, p_terminal uuid, p_bill uuid, p_client uuid, p_changer uuid,
    p_prize_type varchar, p_value numeric, p_bill_amount numeric) RETURNS boolean LANGUAGE sql AS
$$ SELECT internal.grant_bonus(p_event, p_bill, p_client, p_prize_type, p_value, p_bill_amount) $$;

CREATE FUNCTION "set_marketing5_bonus"(p_event uuid, p_bill uuid, p_client uuid, p_discount integer, p_changer uuid)
    RETURNS boolean LANGUAGE sql AS
$$ SELECT internal.grant_bonus(p_event, p_bill, p_client, 'discount', p_discount,
                               (SELECT "Amount" FROM "Bill" WHERE "Id" = p_bill)) $$;

-- Time-billed tables ---------------------------------------------------------------------------------
CREATE FUNCTION "start_table_time"(p_bill_table uuid) RETURNS timestamptz LANGUAGE plpgsql AS $$
DECLARE bt "BillTable";
BEGIN
    SELECT * INTO bt FROM "BillTable" WHERE "Id" = p_bill_table AND "IsActive" FOR UPDATE;
    IF NOT FOUND THEN RAISE EXCEPTION 'no active bill table %', p_bill_table; END IF;
    IF NOT internal.is_open(bt."BillId") THEN RAISE EXCEPTION 'bill % is not open', bt."BillId"; END IF;
    UPDATE "BillTable" SET "TimeStart" = COALESCE("TimeStart", now()), "TimeEnd" = NULL
    WHERE "Id" = p_bill_table RETURNING "TimeStart" INTO bt."TimeStart";
    RETURN bt."TimeStart";
END $$;

CREATE FUNCTION "stop_table_time"(p_bill_table uuid)
    RETURNS TABLE (time_end timestamptz, time_amount integer, amount numeric) LANGUAGE plpgsql AS $$
DECLARE bt "BillTable";
BEGIN
    SELECT * INTO bt FROM "BillTable" WHERE "Id" = p_bill_table AND "IsActive" FOR UPDATE;
    IF NOT FOUND OR bt."TimeStart" IS NULL THEN RAISE EXCEPTION 'bill table % is not running', p_bill_table; END IF;
    IF bt."TimeEnd" IS NULL THEN
        PERFORM internal.stop_timer(p_bill_table);
        PERFORM internal.recalc_bill(bt."BillId");
    END IF;
    RETURN QUERY SELECT t."TimeEnd", t."TimeAmount", t."Amount" FROM "BillTable" t WHERE t."Id" = p_bill_table;
END $$;

-- Voids ------------------------------------------------------------------------------------------------
-- 0 = done; 1 = no such active time table; 2 = its bill is not open.
CREATE FUNCTION "resign_table_time"(p_terminal uuid, p_user uuid, p_access_user uuid, p_is_card boolean,
    p_bill_table uuid, p_reason varchar) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE bt "BillTable";
BEGIN
    SELECT * INTO bt FROM "BillTable" WHERE "Id" = p_bill_table AND "IsActive" FOR UPDATE;
    IF NOT FOUND THEN RETURN 1; END IF;
    IF NOT internal.is_open(bt."BillId") THEN RETURN 2; END IF;
    UPDATE "BillTable" SET "IsActive" = false WHERE "Id" = p_bill_table;
    INSERT INTO "ResignLog" ("BillTableId", "Reason", "TerminalId", "UserId", "AccessUserId", "IsCard")
    VALUES (p_bill_table, p_reason, p_terminal, p_user, p_access_user, p_is_card);
    PERFORM internal.recalc_bill(bt."BillId");
    RETURN 0;
END $$;

-- 0 = done; 1 = no such active line; -2 = its bill is not open; 2 = count not above 0 or more than
-- the line holds beyond "ResignMinCount" (portions a promotion rests on). Voided portions go back
-- to stock; a line voided to 0 goes inactive and its slip is marked resigned.
CREATE FUNCTION "set_course_resign"(p_terminal uuid, p_user uuid, p_access_user uuid, p_is_card boolean,
    p_bill_course uuid, p_count numeric, p_reason varchar) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE l "BillCourse"; v_left numeric;
BEGIN
    SELECT * INTO l FROM "BillCourse" WHERE "Id" = p_bill_course AND "IsActive" FOR UPDATE;
    IF NOT FOUND THEN RETURN 1; END IF;
    IF NOT internal.is_open(l."BillId") THEN RETURN -2; END IF;
    IF p_count IS NULL OR p_count <= 0 OR p_count > l."CourseCount" - l."ResignMinCount" THEN RETURN 2; END IF;
    v_left := l."CourseCount" - p_count;
    UPDATE "BillCourse" SET "CourseCount" = v_left, "IsActive" = v_left > 0,
        "CourseAmount" = internal.line_amount(v_left, l."CourseSale", l."Tax", l."IsException", l."Discount")
    WHERE "Id" = p_bill_course;
    IF v_left <= 0 THEN
        UPDATE "SlipData" SET "IsResign" = true WHERE "BillCourseId" = p_bill_course;
    END IF;
    UPDATE "CourseCount" SET "CountLeft" = "CountLeft" + p_count WHERE "CourseId" = l."CourseId" AND "CountLeft" IS NOT NULL;
    INSERT INTO "ResignLog" ("BillCourseId", "Count", "Reason", "TerminalId", "UserId", "AccessUserId", "IsCard")
    VALUES (p_bill_course, p_count, p_reason, p_terminal, p_user, p_access_user, p_is_card);
    PERFORM internal.recalc_bill(l."BillId");
    RETURN 0;
END $$;

-- Clients ------------------------------------------------------------------------------------------------
-- A not yet used personal code gives its client (and is used up); otherwise NULL.
CREATE FUNCTION "set_client_personal_code"(p_terminal uuid, p_user uuid, p_code varchar) RETURNS uuid
    LANGUAGE sql AS $$
UPDATE "ClientRestaurantCode" SET "IsActivated" = true
WHERE "Id" = (SELECT "Id" FROM "ClientRestaurantCode" WHERE "Code" = p_code AND NOT "IsActivated" LIMIT 1)
RETURNING "ClientId"
$$;

-- Web queries are answered at once (Status 2, "Result" = UTF-8 JSON); returns the request id.
-- Type 5, query "client_card_id=ID" | "client_id=ID" | "personal_code=CODE": one entry per active
-- card of the client with the client's deposit in the card's restaurant; unknown -> status 18.
-- Type 8, query {"id": event, "count": n}: grants up to n prizes of the event's budget (all n when
-- it is unlimited) and counts them as won.
CREATE FUNCTION "set_web_query"(p_client_restaurant uuid, p_is_global boolean, p_query bytea, p_flag boolean,
    p_type integer) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
    v_id integer; q text := convert_from(p_query, 'UTF8'); k text := split_part(q, '=', 1);
    v text := substr(q, length(k) + 2); v_client uuid; v_res json; v_status integer := 2;
    qj json; ev "MarketingEvent"; n integer; v_donate integer;
BEGIN
    INSERT INTO internal."WebQuery" ("ClientRestaurantId", "IsGlobal", "Query", "Flag", "Type")
    VALUES (p_client_restaurant, p_is_global, p_query, p_flag, p_type) RETURNING "Id" INTO v_id;
    IF p_type = 5 THEN
        IF k = 'personal_code' THEN
            SELECT "ClientId" INTO v_client FROM "ClientRestaurantCode" WHERE "Code" = v LIMIT 1;
        ELSIF k = 'client_id' THEN
            SELECT "Id" INTO v_client FROM "Client" WHERE "Id"::text = lower(v);
        ELSIF k = 'client_card_id' THEN
            SELECT "ClientId" INTO v_client FROM "ClientCard" WHERE "Id"::text = lower(v);
        END IF;
        SELECT json_agg(json_build_object('client_id', c."Id", 'client_card_id', cc."Id",
                   'first_name', c."FirstName", 'last_name', c."LastName",
                   'restaurant_id', cc."RestaurantId", 'restaurant_title', r."Title",
                   'is_deposit', CASE WHEN d."Id" IS NULL THEN 'f' ELSE 't' END, 'deposit', COALESCE(d."Deposit", 0),
                   'card_code', cc."CardCode", 'card_number', cc."CardNumber",
                   'discount', cc."Discount", 'accumulation_account', cc."AccumulationAccount") ORDER BY cc."CardNumber")
        INTO v_res
        FROM "Client" c JOIN "ClientCard" cc ON cc."ClientId" = c."Id" AND cc."IsActive"
        LEFT JOIN "Restaurant" r ON r."Id" = cc."RestaurantId"
        LEFT JOIN "ClientDeposit" d ON d."ClientId" = c."Id" AND d."RestaurantId" = cc."RestaurantId"
        WHERE c."Id" = v_client;
        v_res := CASE WHEN v_res IS NULL THEN json_build_object('status', 18, 'deposits', NULL)
                      ELSE json_build_object('status', 0, 'deposits', v_res) END;
    ELSIF p_type = 8 THEN
        BEGIN
            qj := q::json;
            n := GREATEST(COALESCE((qj->>'count')::integer, 0), 0);
        EXCEPTION WHEN others THEN qj := NULL;
        END;
        SELECT * INTO ev FROM "MarketingEvent" WHERE "Id"::text = lower(qj->>'id') AND "IsActive" FOR UPDATE;
        IF NOT FOUND THEN
            v_res := json_build_object('status', 1, 'donate', 0,
                'marketing_event', json_build_object('total_prizes_count', 0, 'winned_prizes_count', 0));
        ELSE
            v_donate := CASE WHEN ev."TotalPrizesCount" = 0 THEN n
                             ELSE LEAST(n, GREATEST(ev."TotalPrizesCount" - ev."WinnedPrizesCount", 0)) END;
            UPDATE "MarketingEvent" SET "WinnedPrizesCount" = "WinnedPrizesCount" + v_donate WHERE "Id" = ev."Id";
            v_res := json_build_object('status', 0, 'donate', v_donate,
                'marketing_event', json_build_object('total_prizes_count', ev."TotalPrizesCount",
                                                     'winned_prizes_count', ev."WinnedPrizesCount" + v_donate));
        END IF;
    ELSE
        v_status := 3;
    END IF;
    UPDATE internal."WebQuery" SET "Status" = v_status, "Result" = convert_to(v_res::text, 'UTF8') WHERE "Id" = v_id;
    RETURN v_id;
END $$;

-- Printing ---------------------------------------------------------------------------------------------
-- Queues a test print of the given setting values; returns the job id.
CREATE FUNCTION printer."insert_print_test"(p_terminal uuid, p_department uuid, p_category uuid, p_cash_drawer uuid,
    p_printer_name varchar, p_size integer, p_type integer, p_printer_type integer, p_model integer,
    p_setting_type integer, p_is_active boolean, p_is_cash_drawer boolean, p_cash_drawer_id integer,
    p_com_port varchar, p_baundrate integer, p_password varchar, p_width integer) RETURNS integer LANGUAGE sql AS $$
INSERT INTO printer."PrintJob" ("Kind", "TerminalId", "Payload")
VALUES ('test', p_terminal, jsonb_build_object('department_id', p_department, 'course_category_id', p_category,
    'cash_drawer', p_cash_drawer, 'printer_name', p_printer_name, 'size', p_size, 'type', p_type,
    'printer_type', p_printer_type, 'model', p_model, 'setting_type', p_setting_type, 'is_active', p_is_active,
    'is_cash_drawer', p_is_cash_drawer, 'cash_drawer_id', p_cash_drawer_id, 'com_port', p_com_port,
    'baundrate', p_baundrate, 'password', p_password, 'width', p_width))
RETURNING "Id"
$$;

-- Saves the device's whole list of mobile printer settings: each element is inserted or updated by
-- id (NULL id = new); settings of this scope (mobile, shared or this terminal's, of p_department
-- when given) missing from the list are deactivated.
CREATE FUNCTION printer."setPrinterSettings"(p_terminal uuid, p_department uuid, p_unused uuid, p_flag boolean,
    p_settings printer.printer_setting[]) RETURNS void LANGUAGE plpgsql AS $$
DECLARE s printer.printer_setting; v_ids uuid[] := '{}';
BEGIN
    FOREACH s IN ARRAY COALESCE(p_settings, '{}') LOOP
        s.id := COALESCE(s.id, gen_random_uuid());
        INSERT INTO printer."PrinterSetting" ("Id", "TerminalId", "DepartmentId", "CourseCategoryId", "PrinterName",
            "Size", "Type", "PrinterType", "Model", "IsActive", "SettingType", "IsCashDrawer", "CashDrawerId",
            "ComPort", "Baundrate", "Password", "Width", "Extra", "IsTestPrint")
        VALUES (s.id, s.terminal_id, s.department_id, s.course_category_id, s.printer_name,
            COALESCE(s.size, 80), COALESCE(s.type, 0), COALESCE(s.printer_type, 0), COALESCE(s.model, 0),
            COALESCE(s.is_active, true), COALESCE(s.setting_type, 2), COALESCE(s.is_cash_drawer, false),
            COALESCE(s.cash_drawer_id, 0), s.com_port, COALESCE(s.baundrate, 0), s.password,
            COALESCE(s.width, 0), COALESCE(s.extra, '{}'), false)
        ON CONFLICT ("Id") DO UPDATE SET "TerminalId" = EXCLUDED."TerminalId", "DepartmentId" = EXCLUDED."DepartmentId",
            "CourseCategoryId" = EXCLUDED."CourseCategoryId", "PrinterName" = EXCLUDED."PrinterName",
            "Size" = EXCLUDED."Size", "Type" = EXCLUDED."Type", "PrinterType" = EXCLUDED."PrinterType",
            "Model" = EXCLUDED."Model", "IsActive" = EXCLUDED."IsActive", "SettingType" = EXCLUDED."SettingType",
            "IsCashDrawer" = EXCLUDED."IsCashDrawer", "CashDrawerId" = EXCLUDED."CashDrawerId",
            "ComPort" = EXCLUDED."ComPort", "Baundrate" = EXCLUDED."Baundrate", "Password" = EXCLUDED."Password",
            "Width" = EXCLUDED."Width", "Extra" = EXCLUDED."Extra", "IsTestPrint" = false;
        v_ids := v_ids || s.id;
    END LOOP;
    UPDATE printer."PrinterSetting" SET "IsActive" = false
    WHERE "IsActive" AND "SettingType" = 2 AND ("TerminalId" IS NULL OR "TerminalId" = p_terminal)
      AND (p_department IS NULL OR "DepartmentId" = p_department) AND NOT ("Id" = ANY (v_ids));
END $$;

-- Runner slips: (slip, user) ------------------------------------------------------------------------
-- A ready slip waiting for a runner is taken by p_user.
CREATE FUNCTION "slip_runner_take"(p_slip uuid, p_user uuid) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    UPDATE "SlipData" SET "RunerId" = p_user, "RunerStatus" = 1
    WHERE "Id" = p_slip AND "IsActive" AND "IsDone" AND "RunerStatus" = 0;
    IF NOT FOUND THEN RAISE EXCEPTION 'slip % cannot be taken', p_slip; END IF;
END $$;

-- The runner who took a slip gives it back.
CREATE FUNCTION "slip_runner_cancel"(p_slip uuid, p_user uuid) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    UPDATE "SlipData" SET "RunerId" = NULL, "RunerStatus" = 0
    WHERE "Id" = p_slip AND "RunerId" = p_user AND "RunerStatus" IN (1, 2);
    IF NOT FOUND THEN RAISE EXCEPTION 'slip % is not taken by %', p_slip, p_user; END IF;
END $$;

-- The waiter confirms a taken slip was delivered.
CREATE FUNCTION "slip_waiter_confirm"(p_slip uuid, p_user uuid) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    UPDATE "SlipData" SET "RunerStatus" = 2 WHERE "Id" = p_slip AND "RunerStatus" = 1;
    IF NOT FOUND THEN RAISE EXCEPTION 'slip % is not taken', p_slip; END IF;
END $$;

-- The waiter takes a confirmation back.
CREATE FUNCTION "slip_waiter_cancel"(p_slip uuid, p_user uuid) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    UPDATE "SlipData" SET "RunerStatus" = 1 WHERE "Id" = p_slip AND "RunerStatus" = 2;
    IF NOT FOUND THEN RAISE EXCEPTION 'slip % is not confirmed', p_slip; END IF;
END $$;

-- "UpdatedAt" follows every insert and update, including the app's own plain UPDATEs.
DO $$
DECLARE t regclass;
BEGIN
    FOR t IN SELECT c.attrelid::regclass FROM pg_attribute c JOIN pg_class r ON r.oid = c.attrelid
             WHERE c.attname = 'UpdatedAt' AND r.relkind = 'r' AND r.relnamespace = 'public'::regnamespace LOOP
        EXECUTE format('CREATE TRIGGER touch_updated_at BEFORE INSERT OR UPDATE ON %s
                        FOR EACH ROW EXECUTE FUNCTION internal.touch_updated_at()', t);
    END LOOP;
END $$;
