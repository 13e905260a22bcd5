/*
 * Shows an introduction screen for one gesture, chosen by the "type" int extra. initTitleIcon sets
 * the action bar title, the description text and an animation, and onClickIntro opens the matching
 * demo activity. Unless the "enableSwitch" extra is false, a Switch placed in the action bar
 * mirrors the gesture's boolean in GestureSetting. initSwitch reloads the settings and copies the
 * value into the switch, and the listener from switchCheck writes each change back under the same
 * key. The TYPE_ constants tie these switch statements together, so a new gesture needs a case in
 * each.
 */
package com.talletia.zgesture.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.talletia.zgesture.R;

public class TryActivity extends Activity {
	private LinearLayout background;
	private ImageView imgIntro;
	private TextView introText;
	/**
	 * Decoded once in onCreate for the background and recycled in onDestroy, so the activity keeps
	 * its own reference to it.
	 */
	private Bitmap backgroundBmp;

	/**
	 * Gesture type codes passed in the "type" extra. The values are not contiguous, and each
	 * switch below handles only a subset: TYPE_POCKET has a setting key but no title or demo, and
	 * the two alarm types have a title and demo but no setting key.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_SWITCH_APP = 1;
	public static final int TYPE_CLOSE_APP = 2;
	public static final int TYPE_SCREENSHOT = 3;
	public static final int TYPE_DIAL = 4;
	public static final int TYPE_POCKET = 6;
	public static final int TYPE_ANSWER = 8;
	public static final int TYPE_TURN = 9;
	public static final int TYPE_ALARM_PAT = 11;
	public static final int TYPE_ALARM_FLIP = 12;
	public static final int TYPE_CHANGE_TO_RECEIVER = 29;

	/**
	 * Set from the intent in onCreate. Every switch statement keys off it, and TYPE_NONE makes all
	 * of them do nothing.
	 */
	private int activityType = TYPE_NONE;

	/**
	 * Built in code rather than taken from the layout. It is visible only when set as the action
	 * bar's custom view, but initSwitch still updates it on every start.
	 */
	private Switch allSwitch;
	private GestureSetting mGestureSetting;

	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);
		introText = (TextView) findViewById(R.id.intro);
		imgIntro = (ImageView) findViewById(R.id.intro_pic);

		background = (LinearLayout) findViewById(R.id.intro_bg);
		backgroundBmp = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.try_bg);
		background.setBackground(new BitmapDrawable(this.getResources(),
				backgroundBmp));

		allSwitch = new Switch(this);
		mGestureSetting = new GestureSetting(this);
		mGestureSetting.reloadSetting();

		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
				ActionBar.DISPLAY_HOME_AS_UP);
		// Defaults to true, so a caller must pass false explicitly to hide the switch.
		boolean bEnableSwitch = getIntent().getBooleanExtra("enableSwitch",
				true);

		if (bEnableSwitch) {
			// activityType is still TYPE_NONE here because the "type" extra is read further down,
			// so this call only reloads the settings. The switch gets its real state from the
			// initSwitch call in onStart, which runs after onCreate.
			initSwitch(allSwitch);
			// The listener is attached after the first setChecked, so the value loaded from
			// settings is not immediately written back.
			switchCheck(allSwitch);

			actionBar.setDisplayShowCustomEnabled(true);
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.WRAP_CONTENT,
					ActionBar.LayoutParams.FILL_PARENT);
			// Pins the switch to the right end of the action bar; the margin of 35 is in pixels.
			layoutParams.gravity = Gravity.RIGHT;
			layoutParams.rightMargin = 35;
			actionBar.setCustomView(allSwitch, layoutParams);
		}

		activityType = getIntent().getIntExtra("type", TYPE_NONE);
		initTitleIcon(activityType);

		// Starts whatever frame animation initTitleIcon placed in the ImageView. For TYPE_NONE or
		// TYPE_POCKET, the layout's own drawable is used instead.
		AnimationDrawable animIntro = (AnimationDrawable) imgIntro
				.getDrawable();
		if (animIntro != null)
			animIntro.start();
	}

	/**
	 * Fills in the title, description and animation for the given type. Unlisted types, including
	 * TYPE_POCKET, keep the layout defaults and the activity's default title.
	 */
	private void initTitleIcon(int nType) {
		switch (nType) {
		case TYPE_SWITCH_APP:
			actionBar.setTitle(R.string.switch_app);
			introText.setText(R.string.intro_switch_app);
			imgIntro.setImageResource(R.anim.intro_switch_anim);
			break;
		case TYPE_CLOSE_APP:
			actionBar.setTitle(R.string.close_app);
			introText.setText(R.string.intro_close_app);
			imgIntro.setImageResource(R.anim.intro_close_anim);
			break;
		case TYPE_SCREENSHOT:
			actionBar.setTitle(R.string.screen_shot);
			introText.setText(R.string.intro_screenshot);
			imgIntro.setImageResource(R.anim.intro_screenshot_anim);
			break;
		case TYPE_DIAL:
			actionBar.setTitle(R.string.call);
			introText.setText(R.string.intro_call);
			imgIntro.setImageResource(R.anim.intro_call_anim);
			break;
		case TYPE_ANSWER:
			actionBar.setTitle(R.string.answer);
			introText.setText(R.string.intro_answer);
			imgIntro.setImageResource(R.anim.intro_answer_anim);
			break;
		case TYPE_TURN:
			actionBar.setTitle(R.string.turnover);
			introText.setText(R.string.intro_turn);
			imgIntro.setImageResource(R.anim.intro_turnover_anim);
			break;
		case TYPE_ALARM_PAT:
			actionBar.setTitle(R.string.alarm_snooze);
			introText.setText(R.string.alarm_snooze_sum);
			imgIntro.setImageResource(R.anim.intro_alarm_pat_anim);
			break;
		case TYPE_ALARM_FLIP:
			actionBar.setTitle(R.string.alarm_cancel);
			introText.setText(R.string.alarm_cancel_sum);
			imgIntro.setImageResource(R.anim.intro_alarm_flip_anim);
			break;
		case TYPE_CHANGE_TO_RECEIVER:
			actionBar.setTitle(R.string.change_to_receiver);
			introText.setText(R.string.intro_change_to_receiver);
			imgIntro.setImageResource(R.anim.intro_change_receiver_anim);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		backgroundBmp.recycle();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-reads the settings on each start, so the switch reflects changes made elsewhere while
		// this screen was stopped. If the reloaded value differs, the listener fires and writes
		// that same value back.
		initSwitch(allSwitch);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		menu.findItem(R.id.main_menu).setActionView(R.layout.try_actionbar);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Each handled type maps to one setting key, the same key initSwitch reads. Each change is
	 * stored with setValue and persisted at once with writeBack. The alarm types and TYPE_NONE
	 * ignore the toggle.
	 */
	private void switchCheck(Switch allSwitch) {
		allSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						switch (activityType) {
						case TYPE_SWITCH_APP:
							mGestureSetting
									.setValue("setting_switch_app",
											isChecked);
							mGestureSetting.writeBack();
							break;
						case TYPE_CLOSE_APP:
							mGestureSetting
									.setValue("setting_close_app",
											isChecked);
							mGestureSetting.writeBack();
							break;
						case TYPE_SCREENSHOT:
							mGestureSetting.setValue(
									"setting_screen_shot", isChecked);
							mGestureSetting.writeBack();
							break;
						case TYPE_DIAL:
							mGestureSetting.setValue("setting_call",
									isChecked);
							mGestureSetting.writeBack();
							break;
						case TYPE_POCKET:
							mGestureSetting.setValue("setting_pocket",
									isChecked);
							mGestureSetting.writeBack();
							break;
						case TYPE_ANSWER:
							mGestureSetting.setValue("setting_answer",
									isChecked);
							mGestureSetting.writeBack();
							break;
						case TYPE_TURN:
							mGestureSetting
									.setValue("setting_call_turn",
											isChecked);
							mGestureSetting.writeBack();
							break;
						case TYPE_CHANGE_TO_RECEIVER:
							mGestureSetting.setValue(
									"setting_change_to_receiver",
									isChecked);
							mGestureSetting.writeBack();
							break;
						case TYPE_ALARM_PAT:
						case TYPE_ALARM_FLIP:
						default:
							break;
						}

					}

				});
	}

	/**
	 * Reloading first makes the switch show the stored value rather than a cached one; for
	 * TYPE_DIAL, for example, it becomes checked exactly when getValue("setting_call") is true.
	 * Types without a key leave the switch unchanged.
	 */
	private void initSwitch(Switch allSwitch) {
		mGestureSetting.reloadSetting();

		switch (activityType) {
		case TYPE_SWITCH_APP:
			allSwitch.setChecked(mGestureSetting
					.getValue("setting_switch_app"));
			break;
		case TYPE_CLOSE_APP:
			allSwitch.setChecked(mGestureSetting
					.getValue("setting_close_app"));
			break;
		case TYPE_SCREENSHOT:
			allSwitch.setChecked(mGestureSetting
					.getValue("setting_screen_shot"));
			break;
		case TYPE_DIAL:
			allSwitch.setChecked(mGestureSetting
					.getValue("setting_call"));
			break;
		case TYPE_POCKET:
			allSwitch.setChecked(mGestureSetting
					.getValue("setting_pocket"));
			break;
		case TYPE_ANSWER:
			allSwitch.setChecked(mGestureSetting
					.getValue("setting_answer"));
			break;
		case TYPE_TURN:
			allSwitch.setChecked(mGestureSetting
					.getValue("setting_call_turn"));
			break;
		case TYPE_CHANGE_TO_RECEIVER:
			allSwitch.setChecked(mGestureSetting
					.getValue("setting_change_to_receiver"));
			break;
		case TYPE_ALARM_PAT:
		case TYPE_ALARM_FLIP:
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet;
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate closes this screen and returns to the previous one.
		case android.R.id.home:
			finish();
			bRet = true;
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
			break;
		}
		return bRet;
	}

	/**
	 * Opens the demo activity for the current type. TYPE_POCKET and TYPE_NONE have no demo, so a
	 * click does nothing for them.
	 */
	public void onClickIntro(View v) {
		switch (activityType) {
		case TYPE_SWITCH_APP:
			startDemo(SwitchAppDemoActivity.class);
			break;
		case TYPE_CLOSE_APP:
			startDemo(CloseAppDemoActivity.class);
			break;
		case TYPE_SCREENSHOT:
			startDemo(ScreenshotDemoActivity.class);
			break;
		case TYPE_DIAL:
			startDemo(CallDemoActivity.class);
			break;
		case TYPE_ANSWER:
			startDemo(AnswerDemoActivity.class);
			break;
		case TYPE_TURN:
			startDemo(TurnDemoActivity.class);
			break;
		case TYPE_ALARM_PAT:
			startDemo(AlarmPatMuteDemoActivity.class);
			break;
		case TYPE_ALARM_FLIP:
			startDemo(AlarmFlipStopDemoActivity.class);
			break;
		case TYPE_CHANGE_TO_RECEIVER:
			startDemo(ChangeReceiverDemoActivity.class);
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the demo as a new activity with no extras, leaving this one on the back stack.
	 */
	private void startDemo(Class<?> cls) {
		Intent i = new Intent(this, cls);
		startActivity(i);
	}
}
