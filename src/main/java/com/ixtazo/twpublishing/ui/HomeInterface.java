package com.ixtazo.twpublishing.ui;

/**
 * Download state callbacks that the home screens show on their own views.
 */
public interface HomeInterface {

	void resetDownloadProgressStatus();

	void updateForStartDownload();

	void updateProgress(float aPercentage, int downloadingPages);
}
