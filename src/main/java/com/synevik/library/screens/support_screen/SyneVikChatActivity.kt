/*
 * Shows the support chat screen: newInstance builds the Intent that opens it, and onCreate keeps
 * the inherited theme, sets the layout, plays the entry animation and places the chat fragment.
 */
package com.synevik.library.screens.support_screen

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.synevik.library.R

internal class SyneVikChatActivity : HCBaseActivity() {
    companion object {
        @JvmStatic
        fun newInstance(context: Context): Intent {
            return Intent(context, SyneVikChatActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hc_chat)
        overridePendingTransition(R.anim.anim_right_to_left, R.anim.anim_left_to_right)
        // After recreation the manager restores the fragment with its state, so it is added only
        // on the first creation.
        if (savedInstanceState != null) return
        // The extras of the launching Intent go to the fragment as they are.
        val fragment = SyneVikChatFragment.newInstance(intent.extras)
        val transaction = supportFragmentManager.beginTransaction()
        // The container lives in activity_hc_chat, so setContentView must run before this
        // transaction.
        transaction.replace(R.id.fragment_container, fragment)
        transaction.commit()
    }
}
