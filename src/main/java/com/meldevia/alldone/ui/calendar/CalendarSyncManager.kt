/*
 * Reads calendars and event instances from the Android calendar content provider and writes events
 * to it, all through the FragmentActivity's content resolver. Each calendar-listing method first
 * checks READ_CALENDAR. When that permission is missing, the method asks the activity for it and
 * returns an empty list at once, so the caller must call again after the result reaches the
 * activity's permission callback. addEvent needs READ_CALENDAR for its duplicate check in
 * isEventAlreadyExist and WRITE_CALENDAR for the insert, and it checks them in that order. Query
 * rows are copied out of the cursor into read-only lists before the cursor is closed.
 */
package com.meldevia.alldone.ui.calendar

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.meldevia.alldone.model.SyncEvent
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import timber.log.Timber

/**
 * Request codes passed to requestPermissions; the activity's permission callback receives the same
 * number back, which tells a read request apart from a write request.
 */
private const val MY_PERMISSIONS_REQUEST_READ_CALENDAR = 1000
private const val MY_PERMISSIONS_REQUEST_WRITE_CALENDAR = 1001

/**
 * The activity serves as the Context for permission checks and resolver calls, and as the Activity
 * that permission dialogs are shown from.
 */
class CalendarSyncManager(val context: FragmentActivity) {

    /**
     * Lists the visible calendars flagged as primary, one multi-line string per calendar with its
     * ID, display name, account name and owner. It returns an empty list when permission is
     * missing or the query gives no cursor.
     */
    fun getPrimaryCalendar(): List<String> {
        val permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CALENDAR)

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context as Activity,
                    arrayOf(Manifest.permission.READ_CALENDAR),
                    MY_PERMISSIONS_REQUEST_READ_CALENDAR)
            // MY_PERMISSIONS_REQUEST_READ_CALENDAR is an app-defined int constant. The callback method gets the result of the request.
        } else {
            // The column order here fixes the cursor indexes read below: 0 is the ID, 1 the
            // account name, 2 the display name and 3 the owner.
            val projection = arrayOf(
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.ACCOUNT_NAME,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.OWNER_ACCOUNT
            )

            // get the list of calendars from the calendar content provider.
            val cur = context.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, projection,
                    CalendarContract.Calendars.VISIBLE + " = 1 AND "
                    + CalendarContract.Calendars.IS_PRIMARY + "=1", null, null)

            // A null cursor skips this block and falls through to the empty list at the end.
            cur?.let {
                val accList = ArrayList<String>()
                while (cur.moveToNext()) {
                    val calID = cur.getLong(0)
                    val calDisplayName = cur.getString(2)
                    val accountName = cur.getString(1)
                    val ownerName = cur.getString(3)

                    val eventInfo = String.format("Calendar ID: %s\nDisplay Name: %s\nAccount Name: %s\nOwner Name: %s",
                            calID,
                            calDisplayName,
                            accountName,
                            ownerName)

                    accList.add(eventInfo)
                }
                cur.close()

                return accList.toList()
            }
        }
        return listOf()
    }

    /**
     * Runs the same query as getPrimaryCalendar but with no selection, so it covers every calendar
     * on the device. Each calendar is logged and returned as a CalAccount built from its ID,
     * display name, account name and owner, rather than as a string.
     */
    fun getCalendarAccounts(): List<CalAccount> {
        val permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CALENDAR)

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context as Activity,
                    arrayOf(Manifest.permission.READ_CALENDAR),
                    MY_PERMISSIONS_REQUEST_READ_CALENDAR)
            // MY_PERMISSIONS_REQUEST_READ_CALENDAR is an app-defined int constant. The callback method gets the result of the request.
        } else {
            val projection = arrayOf(
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.ACCOUNT_NAME,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.OWNER_ACCOUNT
            )

            // get the list of calendars from the calendar content provider.
            val cur = context.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, projection,
                    null, null, null)

            cur?.let {
                val accList = ArrayList<CalAccount>()
                while (cur.moveToNext()) {
                    val calID = cur.getLong(0)
                    val calDisplayName = cur.getString(2)
                    val accountName = cur.getString(1)
                    val ownerName = cur.getString(3)

                    val eventInfo = String.format("Calendar ID: %s\nDisplay Name: %s\nAccount Name: %s\nOwner Name: %s",
                            calID,
                            calDisplayName,
                            accountName,
                            ownerName)

                    Timber.i(eventInfo)
                    accList.add(CalAccount(calID, calDisplayName, accountName, ownerName))
                }
                cur.close()

                // skip holiday calendars
                return accList.filter {
                    // The test is case-sensitive and drops owners containing "holiday". A null
                    // owner gives null, which is not true, so calendars without an owner are kept.
                    it.ownerName?.contains("holiday") != true
                }.toList()
            }
        }
        return listOf()
    }

    /**
     * Finds calendars whose account name and owner both equal emailAccount and whose account type
     * is com.google. Because the selection fixes the account name, every entry in the result
     * equals emailAccount, and the list's size tells how many such calendars exist.
     */
    fun readCalendarsByAccount(emailAccount: String): List<String> {
        val permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CALENDAR)

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context as Activity,
                    arrayOf(Manifest.permission.READ_CALENDAR),
                    MY_PERMISSIONS_REQUEST_READ_CALENDAR)
            // MY_PERMISSIONS_REQUEST_READ_CALENDAR is an app-defined int constant. The callback method gets the result of the request.
        } else {
            val projection = arrayOf(
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.ACCOUNT_NAME,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.OWNER_ACCOUNT
            )

            // get the list of calendars from the calendar content provider.
            val cur = context.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, projection,
                    "((${CalendarContract.Calendars.ACCOUNT_NAME} = ?) AND (${CalendarContract.Calendars.ACCOUNT_TYPE} = ?) AND (${CalendarContract.Calendars.OWNER_ACCOUNT} = ?))",
                    arrayOf(emailAccount, "com.google", emailAccount), null)

            cur?.let {
                val accList = ArrayList<String>()
                while (cur.moveToNext()) {
                    val calID = cur.getLong(0)
                    val calDisplayName = cur.getString(2)
                    val accountName = cur.getString(1)
                    val ownerName = cur.getString(3)

                    val eventInfo = String.format("Calendar ID: %s\nDisplay Name: %s\nAccount Name: %s\nOwner Name: %s",
                            calID,
                            calDisplayName,
                            accountName,
                            ownerName)

                    Timber.i(eventInfo)
                    // Only the account name goes into the result; the formatted details above are
                    // only logged.
                    accList.add(accountName)
                }
                cur.close()

                return accList.toList()
            }
        }
        return listOf()
    }

    /**
     * Reports whether any event instance with exactly this title falls in the fixed window from
     * 06:00 to 08:00 device-local time on a hard-coded day, the same window addEvent writes to.
     * The Instances URI takes the range as two appended millisecond path segments, begin and then
     * end. The cursor is closed by use, and a null cursor counts as no match. The method does no
     * permission check of its own and relies on the READ_CALENDAR check in addEvent.
     */
    private fun isEventAlreadyExist(eventTitle: String): Boolean {
        val projection = arrayOf(CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.BEGIN, CalendarContract.Instances.TITLE)

        val startCalendar = Calendar.getInstance()
        startCalendar.set(2017, 11, 15, 6, 0)
        val startMillis = startCalendar.timeInMillis

        val endCalendar = Calendar.getInstance()
        endCalendar.set(2017, 11, 15, 8, 0)
        val endMillis = endCalendar.timeInMillis

        val selection = "title = ?"
        val selectionArgs = arrayOf(eventTitle)

        val builder = CalendarContract.Instances.CONTENT_URI.buildUpon()
        ContentUris.appendId(builder, startMillis)
        ContentUris.appendId(builder, endMillis)

        val cursor = context.contentResolver.query(builder.build(), projection, selection, selectionArgs, null)
        return cursor?.use { it.count > 0 } ?: false
    }

    /**
     * Inserts an event titled eventTitle into calendar calendarId, in the fixed window, unless an
     * instance with that title is already there. Every early exit is silent. A missing
     * READ_CALENDAR or WRITE_CALENDAR permission triggers a request, and the event is not created;
     * this class does not retry it. A null insert URI, or a URI with no last segment, ends the
     * method without logging.
     */
    fun addEvent(eventTitle: String, calendarId: Long){
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context as Activity,
                arrayOf(Manifest.permission.READ_CALENDAR),
                MY_PERMISSIONS_REQUEST_READ_CALENDAR)
            return
        }
        // A title match within the window is the only duplicate test, and it searches all
        // calendars. Calling again with the same title adds nothing, even when calendarId differs.
        if(isEventAlreadyExist(eventTitle)){
            return
        }

        // This window must match the one in isEventAlreadyExist; if the two drift apart, the
        // duplicate check stops seeing the events this method writes.
        val startCalendar = Calendar.getInstance()
        startCalendar.set(2017, 11, 15, 6, 0)
        val startMillis = startCalendar.timeInMillis

        val endCalendar = Calendar.getInstance()
        endCalendar.set(2017, 11, 15, 8, 0)
        val endMillis = endCalendar.timeInMillis

        val cr = context.contentResolver
        val values = ContentValues()
        values.put(CalendarContract.Events.DTSTART, startMillis)
        values.put(CalendarContract.Events.DTEND, endMillis)
        values.put(CalendarContract.Events.TITLE, eventTitle)
        values.put(CalendarContract.Events.DESCRIPTION, "Group workout")
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId)
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "America/Los_Angeles")
        values.put(CalendarContract.Events.ORGANIZER, "organizer@mail.example")

        //request permission to add event in calendar
        val permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_CALENDAR)

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context as Activity,
                arrayOf(Manifest.permission.WRITE_CALENDAR),
                MY_PERMISSIONS_REQUEST_WRITE_CALENDAR)
            // MY_PERMISSIONS_REQUEST_WRITE_CALENDAR is an app-defined int constant. The callback method gets the result of the request.
        } else {
            // A null URI means the provider created no row.
            val uri = cr.insert(CalendarContract.Events.CONTENT_URI, values)?: return
            // get the event ID that is the last element in the Uri
            val eventID = uri.lastPathSegment?.toLong()?: return

            Timber.i("Event Created, the event id is: $eventID")
        }
    }

    /**
     * Returns the event instances from the calendars in calendarIds for the range fromDate to
     * toDate, as SyncEvents dated by each instance's begin time. Instances expands recurring
     * events, so one recurring event yields one SyncEvent per occurrence, all sharing the same id.
     */
    fun showEventsByDate(accountName: String, calendarIds: List<String>, fromDate: Date, toDate: Date): List<SyncEvent> {
        val projection = arrayOf(CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.BEGIN, CalendarContract.Instances.TITLE, CalendarContract.Instances.DESCRIPTION,
                CalendarContract.Instances.ORGANIZER, CalendarContract.Instances.EVENT_LOCATION)

        val startCalendar = fromDate.time
        val endCalendar = toDate.time

        // The selection has one placeholder per ID. For calendarIds ["3", "7"] it becomes
        // "calendar_id IN (?, ?)", with args ["3", "7"].
        val selection = "${CalendarContract.Events.CALENDAR_ID} IN (${calendarIds.joinToString(", ") { "?" }})"
        val selectionArgs = calendarIds.map { it.toString() }.toTypedArray()

        val builder = CalendarContract.Instances.CONTENT_URI.buildUpon()
        // The range goes into the URI as path segments in epoch milliseconds, begin first.
        ContentUris.appendId(builder, startCalendar)
        ContentUris.appendId(builder, endCalendar)

        val cursor = context.contentResolver.query(builder.build(), projection, selection, selectionArgs, null)
        cursor?.let {
            val eventList = ArrayList<SyncEvent>()
            while (cursor.moveToNext()) {
                val eventId = cursor.getLong(0)
                val beginVal = cursor.getLong(1)
                val title = cursor.getString(2)
                var description = cursor.getString(3)
                val organizer = cursor.getString(4)
                val location = cursor.getString(5)

                val calendar = Calendar.getInstance()
                calendar.timeInMillis = beginVal
                // This formatter only feeds the log line; the SyncEvent stores the Date from
                // calendar.time.
                val formatter = SimpleDateFormat("MM/dd/yyyy")

                Timber.i("Title: $title Date:${formatter.format(calendar.time)} Organizer: $organizer")

                // drop descriptions that carry Google links
                if(description != null && (description.contains("https://g.co") || description.contains("https://mail.google.com"))){
                    description = ""
                }

                eventList.add(SyncEvent(id = eventId, title = title, description = description,
                    organizer = organizer, date = calendar.time, location = location))
            }

            cursor.close()

            return eventList.toList()
        }

        return listOf()
    }

    /**
     * Overwrites only the title of the event with this ID, since the ContentValues hold TITLE
     * alone. The logged count is 0 when no event has that ID.
     */
    private fun updateEvent(eventID: Long, title: String){
        val values = ContentValues()
        values.put(CalendarContract.Events.TITLE, title)
        val updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID)
        val rows = context.contentResolver.update(updateUri, values, null, null)
        Timber.i("Rows updated: $rows")
    }

    /**
     * Deletes the event by ID through the given activity's resolver rather than the class's
     * context, and logs how many rows were removed.
     */
    private fun deleteEvent(fragmentActivity: FragmentActivity, eventID: Long){
        val deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID)
        val rows = fragmentActivity.contentResolver.delete(deleteUri, null, null)
        Timber.i("Rows deleted: $rows")
    }
}
