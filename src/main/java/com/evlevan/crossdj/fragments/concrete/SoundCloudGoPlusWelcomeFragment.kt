/*
 * Shows a SoundCloud Go+ welcome screen with a sign-in button, a trial checkout link, a learn-more
 * link and a close button. The login state comes from the mix session's SoundCloud auth info. It
 * drives both the login/logout menu items and whether the sign-in button and its "or" text are
 * shown. That state is refreshed when the menu is built, on every mode change while the fragment
 * is started, and directly after logout. Closing either rebuilds a parent fragment from the
 * arguments through the listener set by setChangeFragmentListener, or swaps in a SoundCloud
 * fragment chosen by auth and premium status.
 */
package com.evlevan.crossdj.fragments.concrete

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.evlevan.common.djmix.MixSession
import com.evlevan.common.djmix.api.DjMixRemoteMedia.RemoteServices
import com.evlevan.crossdj.CollectionActivity
import com.evlevan.crossdj.R
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment
import kotlin.math.roundToInt

class SoundCloudGoPlusWelcomeFragment : Fragment(), MixSession.ModeListener {

    /**
     * Both menu items stay null until onCreateOptionsMenu runs, so every use goes through a safe
     * call or a null check.
     */
    private var loginItem: MenuItem? = null
    private var logoutItem: MenuItem? = null
    /* Fragment Restoration Variables */
    protected var mParentSavedState: Fragment.SavedState? = null
    /**
     * Read from the "parent_class_name" argument. It is used on close only together with a parent
     * saved state and a change-fragment listener.
     */
    protected var mParentClassName: String? = null
    protected var mChangeFragmentListener: AbstractSongsFragment.ChangeFragmentListener? = null
    private var closeBtn: ImageView? = null


    override fun modeWillChange() {
        // nothing
    }

    /**
     * Called by MixSession while the listener is registered, which is only between onStart and
     * onStop, a span in which the fragment's view exists.
     */
    override fun modeHasChanged() {
        // With no session or remote media, the value falls back to false and the logged-out
        // controls are shown.
        val hasAuthInfo = MixSession.getInstance()?.remoteMedia()?.hasAuthInfo(RemoteServices.SOUNDCLOUD)
                ?: false

        if (hasAuthInfo) {
            loginItem?.isVisible = false
            logoutItem?.isVisible = true
            view!!.findViewById<Button?>(R.id.sc_go_plus_sign_in)?.visibility = View.GONE
            view!!.findViewById<TextView?>(R.id.sc_go_desc_or)?.visibility = View.GONE
        } else {
            loginItem?.isVisible = true
            logoutItem?.isVisible = false
            view!!.findViewById<Button?>(R.id.sc_go_plus_sign_in)?.visibility = View.VISIBLE
            view!!.findViewById<TextView?>(R.id.sc_go_desc_or)?.visibility = View.VISIBLE
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as AppCompatActivity)!!.supportActionBar!!.title = "SoundCloud Go+"
        (activity as AppCompatActivity)!!.supportActionBar!!.subtitle = ""

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu is never invoked and the login/logout items never
        // exist.
        setHasOptionsMenu(true)

        /* <Fragment Restoration> */

        if (arguments != null && arguments!!.containsKey("parent_saved_state")) {
            // Keeps the parent's saved state so performBackOperation can hand it back when it
            // recreates the parent.
            val parentSavedState = if (arguments
                            != null)
                arguments!!.getParcelable<Fragment.SavedState>("parent_saved_state")
            else
                null
            mParentSavedState = parentSavedState
        }

        if (arguments != null && arguments!!.containsKey("parent_class_name")) {
            mParentClassName = if (arguments
                            != null)
                arguments!!.getString("parent_class_name")
            else
                null
        }
        /* </Fragment Restoration> */
    }

    /**
     * Applies the same visibility rule as modeHasChanged, but only to the menu items, since the
     * view may not exist yet.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.cloud_action_menu, menu)
        logoutItem = menu.findItem(R.id.cloud_logout)
        loginItem = menu.findItem(R.id.cloud_login)

        val hasAuthInfo = MixSession.getInstance()?.remoteMedia()?.hasAuthInfo(RemoteServices.SOUNDCLOUD)
                ?: false

        if (hasAuthInfo) {
            loginItem?.isVisible = false
            logoutItem?.isVisible = true
        } else {
            loginItem?.isVisible = true
            logoutItem?.isVisible = false
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.fragment_soundcloud_go_plus_welcome, container, false)

        val learnMoreStr = resources.getString(R.string.learn_more)
        val spannableString = SpannableString(learnMoreStr)

        val learnMoreClickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                onLearnMorelick()
            }
        }
        // The span covers the whole learn-more string, and the TextView's own click listener below
        // opens the same link.
        spannableString.setSpan(learnMoreClickableSpan, 0, learnMoreStr.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        val descLearnTxt: TextView = layout.findViewById(R.id.sc_go_desc_learn_more)!!
        descLearnTxt.text = spannableString
        descLearnTxt.setOnClickListener { v -> onLearnMorelick() }

        val signInBtn: Button = layout.findViewById(R.id.sc_go_plus_sign_in)!!
        val tryBtn: Button = layout.findViewById(R.id.sc_go_try)!!

        signInBtn.setOnClickListener { v ->
            MixSession.getInstance()?.remoteMedia()
                    ?.ensureLogin(RemoteServices.SOUNDCLOUD)
        }
        tryBtn.setOnClickListener { view -> onTryTrial() }

        val description: TextView = layout.findViewById(R.id.sc_go_description)!!
        // Adds 3 dp of extra space between lines, converted to pixels; for example, at density 2.0
        // that is 6 px.
        description.setLineSpacing(3 * resources.displayMetrics.density, 1.0f)

        val goIndicatorDrawable = ResourcesCompat.getDrawable(resources, R.drawable.picto_sc_go_indicator, null)
        goIndicatorDrawable?.also { goIndicatorDrawable ->
            val iconScale = description.lineHeight.toFloat() / goIndicatorDrawable.getIntrinsicHeight()
            goIndicatorDrawable.setBounds(0, 0, (goIndicatorDrawable.getIntrinsicWidth() * iconScale).roundToInt(), description.getLineHeight())
            val imageSpan3 = ImageSpan(goIndicatorDrawable, ImageSpan.ALIGN_BASELINE)


            val scGoDescrCombTxt: SpannableStringBuilder = SpannableStringBuilder(resources.getString(R.string.sc_go_plus_desc))
            scGoDescrCombTxt.append("  ")
            // The span covers only the last of the two appended spaces, so the icon replaces that
            // space and the first one stays as a gap. Because the span end is exclusive, the text
            // appended next is not covered.
            scGoDescrCombTxt.setSpan(imageSpan3, scGoDescrCombTxt.length - 1, scGoDescrCombTxt.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            scGoDescrCombTxt.append(resources.getString(R.string.sc_go_plus_try))
            description.text = scGoDescrCombTxt
            // The close button gets its listener only inside this block, so when the drawable is
            // missing, the button has no click handler.
            closeBtn = layout.findViewById<ImageView>(R.id.close_btn)
            closeBtn?.apply {
                this.setOnClickListener {
                    val ac = activity as CollectionActivity?
                    if (ac != null) {
                        performBackOperation()
                    }
                }
            }
        }
        return layout
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Without a session, no item is handled here and the call is deferred to the superclass.
        if (MixSession.getInstance() == null) return super.onOptionsItemSelected(item)

        // Handle item selection
        if (item.itemId == R.id.cloud_login) {
            MixSession.getInstance()?.remoteMedia()?.ensureLogin(RemoteServices.SOUNDCLOUD)
            return true
        } else if (item.itemId == R.id.cloud_logout) {
            // Besides logging out, this flips the menu items and shows the sign-in controls at
            // once. It then falls through to return the superclass result.
            MixSession.getInstance()?.remoteMedia()?.setRemoteMediaLogout(RemoteServices.SOUNDCLOUD)
            if (loginItem != null)
                this.loginItem!!.isVisible = true
            if (logoutItem != null)
                this.logoutItem!!.isVisible = false

            view!!.findViewById<Button>(R.id.sc_go_plus_sign_in)?.visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.sc_go_desc_or)?.visibility= View.VISIBLE
        }

        return super.onOptionsItemSelected(item)
    }



    private fun onLearnMorelick() {
        // Clicks are ignored unless the fragment is at least STARTED, so no activity is launched
        // from a stopped fragment.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
            return

        val webpage: Uri = Uri.parse("https://creators.soundcloud.com/dj")
        val intent = Intent(Intent.ACTION_VIEW, webpage)
        activity?.packageManager?.let {
            // resolveActivity checks that some app can open the link; if none can, a toast is
            // shown instead. When the fragment has no activity, nothing happens.
            if (intent.resolveActivity(it) != null) {
                startActivity(intent)
            } else
                Toast.makeText(activity, getString(R.string.issue_link_browser), Toast.LENGTH_LONG).show()
        }
    }

    private fun onTryTrial() {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
            return

        // The checkout URL needs the SoundCloud app client id, so with no session or no id the
        // button does nothing.
        MixSession.getInstance()?.remoteMedia()?.getAuthAppClientId(RemoteServices.SOUNDCLOUD)?.also { id ->
            val webpage: Uri = Uri.parse("https://checkout.soundcloud.com/go/buy/go-plus?client_id=" + id)
            val intent = Intent(Intent.ACTION_VIEW, webpage)
            activity?.packageManager?.let {
                if (intent.resolveActivity(it) != null) {
                    startActivity(intent)
                } else
                    Toast.makeText(activity, getString(R.string.issue_link_browser), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so mode changes reach this fragment only while it
        // is started.
        MixSession.registerModeListener(this)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        MixSession.unRegisterModeListener(this)
        super.onStop()
    }

    /**
     * Goes back to the parent only when its saved state, class name and listener are all present;
     * otherwise it falls back to a fixed SoundCloud screen.
     */
    fun performBackOperation() {
        if (mParentSavedState != null && mChangeFragmentListener != null
                && !TextUtils.isEmpty(mParentClassName)) {
            // Recreates the parent by class name, and the listener receives this fragment, the new
            // one and the state to restore.
            val fragment = Fragment.instantiate(requireActivity(), mParentClassName!!)
            mChangeFragmentListener?.onNeedToChangeFragment(this, fragment, mParentSavedState)

        } else {
            // requireActivity throws if the fragment is detached, and the cast requires the host
            // to be a CollectionActivity.
            val activity = requireActivity() as CollectionActivity
            activity.let {
                val hasAuthInfo = MixSession.getInstance()?.remoteMedia()?.hasAuthInfo(RemoteServices.SOUNDCLOUD)
                        ?: false

                // A logged-in premium user goes to SoundCloudLoggedFragment; anyone else goes to
                // SoundCloudLibraryFragment.
                if(hasAuthInfo && activity.isSoundCloudPremium) {
                    activity.replaceFragment(SoundCloudLoggedFragment())
                } else {
                    activity.replaceFragment(SoundCloudLibraryFragment())
                }
            }
        }
    }

    /**
     * This is the only place the listener is set, so without this call, closing always takes the
     * fallback path in performBackOperation.
     */
    fun setChangeFragmentListener(listener: AbstractSongsFragment.ChangeFragmentListener?) {
        mChangeFragmentListener = listener
    }
}
