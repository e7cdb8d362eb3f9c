/*
 * Picks the row layout for task lists and for batch-progress task lists. The icon variant is used
 * when the current profile's TXS_ICON mobile setting is exactly "true"; otherwise the standard
 * layout is used.
 */
package cc.diffusion.progression.android.utils;

import android.content.Context;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;

public class TaskListLayouts {

	public static int getListLayout(Context context) {
		if (isLegacyGUI(ProgressionDao.getInstance(context).getProfile(false))) {
			return R.layout.tasks_list_line_icons;
		}
		return R.layout.tasks_list_line;
	}

	public static int getBatchListLayout(Context context) {
		if (isLegacyGUI(ProgressionDao.getInstance(context).getProfile(false))) {
			return R.layout.batch_progress_tasks_list_line_icons;
		}
		return R.layout.batch_progress_tasks_list_line;
	}

	/**
	 * Any other value, including a missing setting, counts as not legacy.
	 */
	public static boolean isLegacyGUI(Profile profile) {
		return "true".equals(RecordsUtils.getMobileSettingValue(profile, MobileSetting.TXS_ICON));
	}

}
