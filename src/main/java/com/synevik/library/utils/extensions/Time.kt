/*
 * Converts between date strings and epoch milliseconds with FastDateFormat, and answers calendar
 * questions about millisecond values: same day, yesterday, this week, today and this year. Parsing
 * failures give 0, and null values give 0 or false, rather than throwing. Day and year checks
 * compare formatted strings in the default time zone instead of doing calendar arithmetic.
 */
package com.synevik.library.utils.extensions

import android.text.format.DateUtils
import org.apache.commons.lang3.time.FastDateFormat
import java.text.ParseException
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

var TIME_OFFSET: Long = 0

fun currentTimeMillis() = System.currentTimeMillis()

// Keeps at most three fractional digits and the "+" offset part, if any
fun String.fixTime(): String {
    // With no dot indexOf gives -1, so the mark is 3 and the next check returns the string
    // unchanged; otherwise the mark falls three digits past the dot, so "12:00:00.123456+03:00"
    // keeps "12:00:00.123" and then appends "+03:00".
    val timeMark = indexOf(".") + 4
    if (timeMark < 4) return this
    val firstPart = substring(0, timeMark)
    val plusMark = indexOf("+")
    // With no plus sign, a trailing Z or minus offset is dropped along with the extra digits.
    if (plusMark < 0) return firstPart
    val secondPart = substring(plusMark)
    return firstPart + secondPart
}

/**
 * Formats the current instant in UTC with English names; the default pattern writes a literal Z.
 */
fun getCurrentFormattedTime(pattern: String = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") =
    FastDateFormat.getInstance(pattern, TimeZone.getTimeZone("UTC"), Locale.ENGLISH).format(currentTimeMillis())

/**
 * Parses in the device's default time zone, and a ParseException gives 0L, so 0 also means
 * failure.
 */
fun String.toMillis(pattern: String = "yyyy-MM-dd", localeCode: String = "en") = try {
    (FastDateFormat.getInstance(pattern, TimeZone.getDefault(), Locale(localeCode))
        .parse(this)?.time ?: 0)
} catch (e: ParseException) {
    0L
}

/**
 * A null receiver returns 0L without building a formatter, and parse failures also give 0L.
 */
fun String?.toMillisTimezone(
    pattern: String = "yyyy-MM-dd HH:mm:ss.SSSSSS",
    timezone: String? = "UTC"
) = this?.let { date ->
    FastDateFormat.getInstance(pattern, TimeZone.getTimeZone(timezone), Locale.ENGLISH)
        .let {
            try {
                return@let it.parse(date)?.time ?: 0
            } catch (e: ParseException) {
                return@let 0L
            }
        }

} ?: 0L


fun String?.toMillisVarArg(
    vararg pattern: String = arrayOf("yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ")
): Long {
    this ?: return 0
    // Tries the patterns in order and returns the first positive result; since toMillis gives 0 on
    // failure, a date at or before the epoch counts as unparsed and the next pattern is tried.
    for (format: String in pattern) this.toMillis(format).let { if (it > 0) return it }
    return 0
}

/**
 * A null value is formatted as the epoch start in the given zone.
 */
fun Long?.toStrDate(
        pattern: String = "yyyy-MM-dd",
        localeCode: String = "en",
        timezone: TimeZone = TimeZone.getDefault()
) = FastDateFormat.getInstance(pattern, timezone, Locale(localeCode)).format(this ?: 0)

/**
 * Both values are formatted as yyyyMMdd in the default time zone and compared as text, so two
 * instants match when they fall on the same local day; a null on either side gives false.
 */
infix fun Long?.sameDateAs(millisSecond: Long?): Boolean = this?.let { millisSecond?.let {
    val dateFormat = "yyyyMMdd"
    val first = FastDateFormat.getInstance(dateFormat, Locale.ENGLISH).format(this)
    val second = FastDateFormat.getInstance(dateFormat, Locale.ENGLISH).format(millisSecond)
    return first == second
}} ?: false

fun Long?.isYesterday(): Boolean = this?.let {
    val dateFormat = "yyyyMMdd"
    val first = FastDateFormat.getInstance(dateFormat, Locale.ENGLISH).format(this)
    val second = FastDateFormat.getInstance(dateFormat, Locale.ENGLISH)
        .format(System.currentTimeMillis() - 24 * 60 * 60 * 1000)
    return first == second
} ?: false

fun Long?.isThisWeek(): Boolean {
    // Each calendar is moved to Monday within its own week before YEAR and WEEK_OF_YEAR are read,
    // so both fields come from the same day for both dates; week boundaries follow the default
    // locale's Calendar.
    val calendar = Calendar.getInstance().apply { set(Calendar.DAY_OF_WEEK, Calendar.MONDAY) }
    val thisYear = calendar[Calendar.YEAR]
    val thisWeek = calendar[Calendar.WEEK_OF_YEAR]

    val sentCalendar = Calendar.getInstance().apply {
        // A null value is treated as the epoch start.
        timeInMillis = this@isThisWeek ?: 0
        set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
    }
    val thatYear = sentCalendar[Calendar.YEAR]
    val thatWeek = sentCalendar[Calendar.WEEK_OF_YEAR]
    return thisYear == thatYear && thisWeek == thatWeek
}

fun Long.isToday() = DateUtils.isToday(this)

fun Long?.isThisYear(): Boolean = this?.let {
    val dateFormat = "yyyy"
    val first = FastDateFormat.getInstance(dateFormat, Locale.ENGLISH).format(this)
    val second = FastDateFormat.getInstance(dateFormat, Locale.ENGLISH)
        .format(System.currentTimeMillis())
    return first == second
} ?: false

/**
 * Text that fails to parse becomes 0L and is checked as the epoch start.
 */
fun String.isToday(pattern: String = "yyyy-MM-dd", localeCode: String = "en"): Boolean {
    val millis = toMillis(pattern, localeCode)
    return millis.isToday()
}
