/*
 * Robolectric tests for the rain count page and the two total comparators of SiteCountFragment.
 * The first test sets the start and end times through the picker dialog. It then checks the page's
 * counts for each threshold against counts rebuilt from servedSites and servedRain. It goes on to
 * call the fragment directly, first with one site's entry stripped of its blank flag and then with
 * an unknown token, checking the counts and the loading dialog each time. The second test feeds
 * rain totals, given as strings, to both comparators.
 */
package com.example.dengxiaoqing.hydrologyweather.reports

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.dengxiaoqing.hydrologyweather.Activity.SiteCountFragment
import com.example.dengxiaoqing.hydrologyweather.AppRule
import com.example.dengxiaoqing.hydrologyweather.Model.SiteListModel
import com.example.dengxiaoqing.hydrologyweather.Model.siteRainModel
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.example.dengxiaoqing.hydrologyweather.R
import com.example.dengxiaoqing.hydrologyweather.TestServer
import com.example.dengxiaoqing.hydrologyweather.settle
import com.example.dengxiaoqing.hydrologyweather.waitFor
import com.google.gson.Gson
import com.ixtanix.bixin.interfaces.SharedStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule val app = AppRule()

    @Before
    fun server() {
        // Only the read matters: its value is discarded, and it happens before every test.
        TestServer.hydro
    }

    /** Opens the picker behind [opener], turns its wheels to [at] and confirms. */
    private fun pick(opener: View, at: Calendar) {
        opener.performClick()
        // Runs the work the click queued on the main looper, so the dialog exists before
        // getLatestDialog looks for it.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE)
        // zip pairs the pickers with the fields in view order and stops at the shorter list. The
        // month wheel counts from 1 while Calendar.MONTH counts from 0, so March (2) sets the
        // wheel to 3; the other fields are copied as they are.
        dialog.window!!.decorView.tree().filterIsInstance<NumberPicker>().zip(fields).forEach { (w, f) -> w.value = at.get(f) + if (f == Calendar.MONTH) 1 else 0 }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun hoursFrom(base: Calendar, h: Int) = (base.clone() as Calendar).apply { add(Calendar.HOUR_OF_DAY, h) }

    @Test
    fun pickedWindowIsQueriedAndCountedWithStrictThresholds() {
        val main = startMain("count-window")
        val page = countPage(main)
        val summary = page.findViewById<TextView>(R.id.countSummaryTv)
        waitFor("first count") { summary.text.contains("(个)") }
        // Start of the current hour, 11 hours back: at 14:37 this gives 03:00 the same day, with
        // seconds zeroed.
        val from = Calendar.getInstance().apply { set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); add(Calendar.HOUR_OF_DAY, -11) }
        val start = TIME.format(from.time)
        pick(page.findViewById(R.id.startTimeTv), from)
        assertEquals(start, page.text(R.id.startTimeTv))
        // An end one hour before the start; the next assertion expects the end field to show the
        // start instead.
        pick(page.findViewById(R.id.endTimeTv), hoursFrom(from, -1))
        assertEquals("the end cannot precede the start", start, page.text(R.id.endTimeTv))
        pick(page.findViewById(R.id.endTimeTv), hoursFrom(from, 1))
        val end = TIME.format(hoursFrom(from, 1).time)
        page.findViewById<View>(R.id.timeCardView).performClick()

        // Sites the page should count are those with blank equal to "0" and a type other than 2;
        // only their totals enter values.
        val counted = servedSites().filter { it.blank == "0" && it.type != 2 }.map { it.site }.toSet()
        val values = servedRain(start, end).filter { it.first in counted }.map { it.second.toDouble() }
        // A total lying exactly on 0.1 makes the strict > in the expected counts matter: under a
        // threshold of 0.1 it is not counted, where >= would count it.
        assertTrue("the window holds a total of exactly 0.1 mm", 0.1 in values)
        waitFor("counts of the picked window") {
            // Each threshold's expected count is the number of totals strictly above it; for
            // example, totals 0.1, 5 and 30 give 2 for a threshold of 0.1.
            page.text(R.id.timeRangeTv) == "$start 至 $end" && counts(summary.text) == THRESHOLDS.map { t -> values.count { it > t } }
        }

        // a site without a blank flag is left out, and the loading dialog closes after every answer
        val fragment = countFragment(main)
        fragment.userVisibleHint = true
        // A counted site with a total above 0.1, so removing it lowers the expected count for
        // every threshold below that total.
        val (dropped, total) = servedRain(start, end).first { it.first in counted && it.second.toDouble() > 0.1 }
        fragment.setAllSiteInfoMap(HashMap(fragment.getAllSiteInfoMap()).apply {
            // The replacement holds only the site field, so it has no blank value and should drop
            // out of the count.
            put(dropped, Gson().fromJson("{\"site\":\"$dropped\"}", SiteListModel.OBean::class.java))
        })
        fragment.loadSiteRainData(start, end)
        // List minus removes only the first equal value, so exactly one total leaves even if
        // another site has the same one.
        val rest = values - total.toDouble()
        waitFor("counts without the unflagged site") { counts(summary.text) == THRESHOLDS.map { t -> rest.count { it > t } } && !ShadowDialog.getLatestDialog().isShowing }
        settle()
        SharedStore.putString(MyAppliction.appContext, "USERTABLE", "TOKEN", "unknown-token")
        fragment.loadSiteRainData(start, end)
        // Checked before waiting, because the dialog must already be up once the call returns.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        waitFor("the loading dialog closed on a token reply") { !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun rainTotalsSortNumericallyBothWays() {
        fun totals(vararg v: String) = v.map { siteRainModel().apply { sumYl = it } }
        val mixed = totals("3.5", "-1", "12", "0", "0.1", "12.0")
        val desc = mixed.sortedWith(SiteCountFragment.SumDescComparator()).map { it.sumYl }
        // The order is numeric, not by string: as strings, "12" would sort before "3.5". "12" and
        // "12.0" are equal as numbers and keep their input order in both directions.
        assertEquals(listOf("12", "12.0", "3.5", "0.1", "0", "-1"), desc)
        assertEquals(listOf("-1", "0", "0.1", "3.5", "12", "12.0"), mixed.sortedWith(SiteCountFragment.SumAscComparator()).map { it.sumYl })
        val withEmpty = totals("2", "", "1")
        // With an empty total, only the multiset is checked: no value may be lost or duplicated,
        // but the empty value's place is not asserted.
        assertEquals(withEmpty.map { it.sumYl }.sorted(), withEmpty.sortedWith(SiteCountFragment.SumDescComparator()).map { it.sumYl }.sorted())
    }
}
