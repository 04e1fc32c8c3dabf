-- Stand-in for the back office's PostgreSQL database, written from the waiter app's own queries:
-- a small restaurant to try every job on. Loaded by start.sh after schema.sql.
-- Ids are '00000000-0000-0000-0000-000000000NNN' with the NNN below.
--
--   Restaurant 001 "Ресторан «Заглушка»"; Setting 002 (SyncKey 001, AdminRole 101,
--   TransitionTime 06:00); InternalSetting 003 (DeviceId STANDIN-DEV-0001, AuthKey NULL); Version 2.38
--   Positions  011 manager, 012 waiter, 013 runner, 014 hostess
--   Users (PIN = "Password", plain here, hashed by the device)
--     101 Мария, manager (AdminRole: every permission), PIN 1111, card code 9999
--     102 Иван, waiter, PIN 2222 (all permissions but resign_course and set_new_waiter)
--     103 Олег, waiter, PIN 3333 (bill_sum, bill_close_waiter; department Бар hidden)
--     104 Пётр, runner, PIN 4444
--   Terminals  951 "Касса" (POS, IsMobile false), 952 "Планшет 1" (mobile; use as TERMINAL_ID)
--   Stock 301; departments 311 Кухня, 312 Бар
--   Categories 321 Основное меню (parent of 322 Супы and 324 Горячее, all Кухня), 323 Напитки (Бар)
--   Courses
--     401 Борщ 350 | 402 Солянка 420, 3 portions left | 403 Стейк 1200, tax 10 %
--     404 Плов 450, sold out (0 left) | 405 Пельмени 380 | 406 Чай 100
--     407 Кофе 150, tax 10 % but IsException (tax not added) | 408 Морс 120
--   Modifiers  501 Без лука 0, 502 Сметана 50, 503 Двойная порция 200
--   Hall 701 Основной зал, default plan 711; tables 721 №1, 722 №2, 723 №3 (reserved tonight,
--     reservation 731), 724 №4 billed by time (2.50 a minute, at least 30 minutes)
--   Clients 801 Иван Петров (card 821, code 100001, 5 %; deposit 1500),
--           802 Анна Смирнова (card 822, code 100002, accumulation 3 %; deposit 300;
--           personal code 123456)
--   Marketing events 901 type 1 (2 × Борщ -> Морс free, 10 prizes), 902 type 3 (bill from 1000 ->
--     5 % discount), 903 type 5 (10 % discount)
--   Printer 961 (server printer), shared kitchen printer setting 971
--   Open bill 1001 (№1, waiter 102, table 721, terminal 952): line 1011 Борщ × 2 with Сметана
--     (slip 1031 ready, waiting for a runner), line 1012 Чай × 1 (slip 1032 not ready);
--     guest call 1041.
SET client_min_messages = warning;

CREATE FUNCTION pg_temp.id(n bigint) RETURNS uuid LANGUAGE sql IMMUTABLE AS
$$ SELECT ('00000000-0000-0000-0000-' || lpad(n::text, 12, '0'))::uuid $$;

INSERT INTO "Restaurant" ("Id", "Title") VALUES (pg_temp.id(1), 'Ресторан «Заглушка»');
INSERT INTO "Setting" ("Id", "SyncKey", "Tax", "TransitionTime", "AdminRole")
VALUES (pg_temp.id(2), pg_temp.id(1), 0, '06:00', pg_temp.id(101));
INSERT INTO "InternalSetting" ("Id", "DeviceId", "AuthKey", "MobileUrl")
VALUES (pg_temp.id(3), 'STANDIN-DEV-0001', NULL, 'http://localhost/waiter.apk');
INSERT INTO "Version" ("Id", "MobileWaiter") VALUES (pg_temp.id(4), 2.38);
INSERT INTO "Terminal" ("Id", "Title", "Percent", "DeviceName", "IsMobile", "LastActivity") VALUES
    (pg_temp.id(951), 'Касса', 0, 'POS', false, now()),
    (pg_temp.id(952), 'Планшет 1', 20, 'android_terminal', true, NULL);

INSERT INTO "Position" ("Id", "Name") VALUES
    (pg_temp.id(11), 'manager'), (pg_temp.id(12), 'waiter'), (pg_temp.id(13), 'runner'), (pg_temp.id(14), 'hostess');
INSERT INTO "User" ("Id", "FirstName", "LastName", "PositionId", "Password", "CardCode") VALUES
    (pg_temp.id(101), 'Мария', 'Орлова', pg_temp.id(11), '1111', '9999'),
    (pg_temp.id(102), 'Иван', 'Соколов', pg_temp.id(12), '2222', NULL),
    (pg_temp.id(103), 'Олег', 'Волков', pg_temp.id(12), '3333', NULL),
    (pg_temp.id(104), 'Пётр', 'Зайцев', pg_temp.id(13), '4444', NULL);
INSERT INTO "Permission" ("Id", "Name", "Section")
SELECT pg_temp.id(200 + n), name, 'bill' FROM unnest(ARRAY['bill_sum', 'bill_close_waiter', 'resign_course',
    'set_new_waiter', 'set_client', 'set_service', 'set_discount', 'client_view_data', 'set_setup_print'])
    WITH ORDINALITY AS p(name, n);
INSERT INTO "PermissionDefault" ("Id", "PermissionId", "PositionId", "IsPermit")
SELECT pg_temp.id(210 + n), pg_temp.id(200 + n), pg_temp.id(11), true FROM generate_series(1, 9) n;
INSERT INTO "UserPermission" ("Id", "UserId", "PermissionId")
SELECT pg_temp.id(220 + n), pg_temp.id(102), pg_temp.id(200 + n) FROM unnest(ARRAY[1, 2, 5, 6, 7, 8, 9]) n
UNION ALL
SELECT pg_temp.id(230 + n), pg_temp.id(103), pg_temp.id(200 + n) FROM unnest(ARRAY[1, 2]) n;

INSERT INTO "Stock" ("Id", "Title") VALUES (pg_temp.id(301), 'Основной склад');
INSERT INTO "Department" ("Id", "Title", "StockId") VALUES
    (pg_temp.id(311), 'Кухня', pg_temp.id(301)), (pg_temp.id(312), 'Бар', pg_temp.id(301));
INSERT INTO "UserDepartment" ("Id", "UserId", "DepartmentId") VALUES (pg_temp.id(601), pg_temp.id(103), pg_temp.id(312));
INSERT INTO "CourseCategory" ("Id", "Title", "DepartmentId") VALUES
    (pg_temp.id(321), 'Основное меню', pg_temp.id(311)), (pg_temp.id(322), 'Супы', pg_temp.id(311)),
    (pg_temp.id(324), 'Горячее', pg_temp.id(311)), (pg_temp.id(323), 'Напитки', pg_temp.id(312));
INSERT INTO "CourseCategoryCategory" ("Id", "ParentCategoryId", "ChildCategoryId") VALUES
    (pg_temp.id(331), pg_temp.id(321), pg_temp.id(322)), (pg_temp.id(332), pg_temp.id(321), pg_temp.id(324));
INSERT INTO "Course" ("Id", "CourseCategoryId", "Title", "Price", "Tax", "IsException", "PrepareTime") VALUES
    (pg_temp.id(401), pg_temp.id(322), 'Борщ', 350, 0, false, 15),
    (pg_temp.id(402), pg_temp.id(322), 'Солянка', 420, 0, false, 15),
    (pg_temp.id(403), pg_temp.id(324), 'Стейк', 1200, 10, false, 25),
    (pg_temp.id(404), pg_temp.id(324), 'Плов', 450, 0, false, 20),
    (pg_temp.id(405), pg_temp.id(324), 'Пельмени', 380, 0, false, 15),
    (pg_temp.id(406), pg_temp.id(323), 'Чай', 100, 0, false, 5),
    (pg_temp.id(407), pg_temp.id(323), 'Кофе', 150, 10, true, 5),
    (pg_temp.id(408), pg_temp.id(323), 'Морс', 120, 0, false, 2);
INSERT INTO "CourseCount" ("Id", "CourseId", "CountLeft") VALUES
    (pg_temp.id(451), pg_temp.id(402), 3), (pg_temp.id(452), pg_temp.id(404), 0);
INSERT INTO "Modifier" ("Id", "Title", "Price") VALUES
    (pg_temp.id(501), 'Без лука', 0), (pg_temp.id(502), 'Сметана', 50), (pg_temp.id(503), 'Двойная порция', 200);

INSERT INTO "Hall" ("Id", "Title") VALUES (pg_temp.id(701), 'Основной зал');
INSERT INTO "HallPlan" ("Id", "HallId", "WorkDate", "IsDefault", "Plan") VALUES (pg_temp.id(711), pg_temp.id(701), "getWorkDate"(), true,
    '<plan>'
    || '<item type="1" id="00000000-0000-0000-0000-000000000721" number="1" x="40" y="40" angle="0" picture="table1.png"/>'
    || '<item type="1" id="00000000-0000-0000-0000-000000000722" number="2" x="240" y="40" angle="0" picture="table2.png"/>'
    || '<item type="1" id="00000000-0000-0000-0000-000000000723" number="3" x="40" y="240" angle="90" picture="table3.png"/>'
    || '<item type="1" id="00000000-0000-0000-0000-000000000724" number="4" x="240" y="240" angle="0" picture="table4.png"/>'
    || '<item type="2" x="20" y="120" angle="0" picture="chair1.png"/>'
    || '</plan>');
INSERT INTO "Table" ("Id", "Number", "HallId", "HallPlanId", "TimePrice", "TimeMinimum") VALUES
    (pg_temp.id(721), '1', pg_temp.id(701), pg_temp.id(711), 0, 0),
    (pg_temp.id(722), '2', pg_temp.id(701), pg_temp.id(711), 0, 0),
    (pg_temp.id(723), '3', pg_temp.id(701), pg_temp.id(711), 0, 0),
    (pg_temp.id(724), '4', pg_temp.id(701), pg_temp.id(711), 2.50, 30);

INSERT INTO "Client" ("Id", "FirstName", "LastName", "Phone", "Sex", "IsActivated") VALUES
    (pg_temp.id(801), 'Иван', 'Петров', '+70000000001', true, true),
    (pg_temp.id(802), 'Анна', 'Смирнова', '+70000000002', false, true);
INSERT INTO "ClientRestaurant" ("Id", "ClientId") VALUES (pg_temp.id(811), pg_temp.id(801)), (pg_temp.id(812), pg_temp.id(802));
INSERT INTO "ClientCard" ("Id", "ClientId", "RestaurantId", "FromRestaurantId", "CardCode", "CardNumber", "Discount", "AccumulationAccount") VALUES
    (pg_temp.id(821), pg_temp.id(801), pg_temp.id(1), pg_temp.id(1), '100001', '0001', 5, 0),
    (pg_temp.id(822), pg_temp.id(802), pg_temp.id(1), pg_temp.id(1), '100002', '0002', 0, 3);
INSERT INTO "ClientDeposit" ("Id", "ClientId", "RestaurantId", "Deposit") VALUES
    (pg_temp.id(831), pg_temp.id(801), pg_temp.id(1), 1500), (pg_temp.id(832), pg_temp.id(802), pg_temp.id(1), 300);
INSERT INTO "ClientRestaurantCode" ("Id", "ClientId", "Code") VALUES (pg_temp.id(841), pg_temp.id(802), '123456');
INSERT INTO "TableReserved" ("Id", "ClientId", "TableId", "DateTime", "Description", "ContactInformation", "ForWhom",
    "Status", "WorkDate", "PeopleCount") VALUES
    (pg_temp.id(731), pg_temp.id(801), pg_temp.id(723), "getWorkDate"() + time '23:59', 'День рождения',
     '+70000000001', 'Иван Петров', 2, "getWorkDate"(), 4);

INSERT INTO "MarketingEvent" ("Id", "EventType", "Title", "Validity", "DateFrom", "DateTo", "Days", "Status",
    "Conditions", "TotalPrizesCount") VALUES
    (pg_temp.id(901), 1, 'Два борща — морс в подарок', 30, current_date - 1, current_date + 30, 127, 1,
     '{"courses":[{"id":"00000000-0000-0000-0000-000000000401","quantity":2}],'
     '"prize":{"type":"price","courses":[{"id":"00000000-0000-0000-0000-000000000408","quantity":1,"value":0}]}}', 10),
    (pg_temp.id(902), 3, 'Скидка 5 % на следующий визит', 30, current_date - 1, current_date + 30, 127, 1,
     '{"amount":1000,"value":5,"type":"discount"}', 0),
    (pg_temp.id(903), 5, 'Скидка 10 %', 30, current_date - 1, current_date + 30, 127, 1, '{"discount":10}', 0);

INSERT INTO printer."Printer" ("Id", "Title", "Type", "Model", "ComPort", "Baundrate", "IsActive", "IsServer")
VALUES (pg_temp.id(961), 'Кухонный принтер', 0, 1, 'COM1', 9600, true, true);
INSERT INTO printer."PrinterSetting" ("Id", "TerminalId", "DepartmentId", "PrinterName", "Size", "Type", "PrinterType",
    "Model", "SettingType", "ComPort", "Baundrate")
VALUES (pg_temp.id(971), NULL, pg_temp.id(311), 'Кухонный принтер', 80, 1, 0, 1, 2, 'COM1', 9600);

-- Today's open bill (amounts by the same rules as the functions).
INSERT INTO "Bill" ("Id", "Number", "WaiterId", "TableId", "TerminalId", "WorkDate", "PeopleCount")
VALUES (pg_temp.id(1001), 1, pg_temp.id(102), pg_temp.id(721), pg_temp.id(952), "getWorkDate"(), 2);
INSERT INTO "BillCourse" ("Id", "BillId", "CourseId", "DepartmentId", "CourseCount", "CoursePrice", "CourseSale", "CourseAmount") VALUES
    (pg_temp.id(1011), pg_temp.id(1001), pg_temp.id(401), pg_temp.id(311), 2, 400, 400, 800),
    (pg_temp.id(1012), pg_temp.id(1001), pg_temp.id(406), pg_temp.id(312), 1, 100, 100, 100);
INSERT INTO "BillCourseModifier" ("Id", "BillCourseId", "ModifierId") VALUES (pg_temp.id(1021), pg_temp.id(1011), pg_temp.id(502));
INSERT INTO "SlipData" ("Id", "UserId", "BillId", "BillCourseId", "CourseId", "TableId", "TimeEnd", "WorkDate", "IsDone") VALUES
    (pg_temp.id(1031), pg_temp.id(102), pg_temp.id(1001), pg_temp.id(1011), pg_temp.id(401), pg_temp.id(721), now(), "getWorkDate"(), true),
    (pg_temp.id(1032), pg_temp.id(102), pg_temp.id(1001), pg_temp.id(1012), pg_temp.id(406), pg_temp.id(721), NULL, "getWorkDate"(), false);
INSERT INTO "BillCall" ("Id", "BillId", "Description") VALUES (pg_temp.id(1041), pg_temp.id(1001), 'Гость просит счёт');
DO $$ BEGIN PERFORM internal.recalc_bill('00000000-0000-0000-0000-000000001001'); END $$;
