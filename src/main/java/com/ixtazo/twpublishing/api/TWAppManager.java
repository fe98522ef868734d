package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixtazo.twpublishing.R;

/**
 * Contains static methods that return properties of an app
 */
public class TWAppManager {
	@SuppressWarnings("unused")
	private static final String TAG = "AppManager";

	/**
	 * Every getter reads the value from the app's resources on each call, with no caching. The
	 * result follows the resource qualifiers in effect for the given context, such as screen size
	 * or locale. A key missing from the resources throws Resources.NotFoundException.
	 */
	public static boolean isSharingAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.share_available);
	}

	/**
	 * Returns the raw integer from resources. No unit or scaling is applied here, so callers
	 * decide how it maps to pixels.
	 */
	public static int getNewspaperWidth(Context context) {
		return context.getResources().getInteger(R.integer.newspaper_width);
	}
	/**
	 * Read independently of the width, so the two can come from different qualifier folders if
	 * only one is overridden.
	 */
	public static int getNewspaperHeight(Context context) {
		return context.getResources().getInteger(R.integer.newspaper_height);
	}
	public static int getHeaderCategoryPadding(Context context) {
		return context.getResources().getInteger(R.integer.header_category_padding);
	}
	public static int getHeaderLeftMargin(Context context) {
		return context.getResources().getInteger(R.integer.header_left_margin);
	}
	
	/**
	 * The channel id is an integer resource, so it can differ per build flavour or resource set
	 * without code changes.
	 */
	public static int getChannelId(Context context) {
		return context.getResources().getInteger(R.integer.channel_id);
	}
	
	/**
	 * A boolean resource can be overridden per qualifier, so this can differ between a phone and a
	 * larger screen on the same build.
	 */
	public static boolean isTabletAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.tablet_available);
	}
	
	public static boolean isLiveNewsvailable(Context context) {
		return context.getResources().getBoolean(R.bool.livenews_available);
	}
	
	public static boolean showSupplementBadge(Context context) {
		return context.getResources().getBoolean(R.bool.show_supplement_badge);
	}
	
	/**
	 * Only reports the flag; choosing between zip formats is left to the caller.
	 */
	public static boolean hasPublicationZipV2(Context context) {
		return context.getResources().getBoolean(R.bool.publication_zip_v2);
	}

	public static boolean hasImageViewerCaptionButton(Context context) {
		return context.getResources().getBoolean(R.bool.imageviewer_show_caption_button);
	}

	public static boolean isNavigationTipsAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.navigationtips_available);
	}

	/**
	 * @return Returns true when the phone news updates app link is available
	 */
	public static boolean phoneNewsupdatesAppLinkAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.phone_newsupdates_applink_available);
	}

	/**
	 * @return Returns true when all the subscriptions have the same 'All' type
	 */
	public static boolean oneSubscriptionTypeAllAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.one_subscription_type);
	}

	/**
	 * @return Returns true when the app should only run in portrait mode
	 */
	public static boolean isPortraitOnly(Context context) {
		return context.getResources().getBoolean(R.bool.portrait_only);
	}

	/**
	 * @return Returns true when there can be multiple advertise pdfs for a content package
	 */
	public static boolean multiplePdfAdvertises(Context context) {
		return context.getResources().getBoolean(R.bool.advertise_pdf_multipe);
	}

	/**
	 * @return Returns true when forget password is available in the subscription management
	 */
	public static boolean forgetPasswordAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.forget_password_available);
	}

	/**
	 * @return Returns true when pdf articles can include images
	 */
	public static boolean pdfArticleImagesAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.pdf_article_images_available);
	}

	/**
	 * Reads a different resource than hasPhoneTabletOptimizedIdentifier below, so the two flags
	 * are independent.
	 */
	public static boolean hasPhoneCheckTabletOptimizedAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.phone_check_tabletoptimized_available);
	}

	/**
	 * @return Returns true when there can be multiple articles per pdf.
	 */
	public static boolean pdfMultipleArticlesAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.pdf_multipe_articles);
	}

	/**
	 * @return Returns true when the tablet startup is required
	 */
	public static boolean tabletStartupRequired(Context context) {
		return context.getResources().getBoolean(R.bool.tablet_startup_required);
	}

	/**
	 * @return Returns true when analytics version 2 should be used
	 */
	public static boolean analyticsV2Available(Context context) {
		return context.getResources().getBoolean(R.bool.analytics_v2_available);
	}

	/**
	 * @return Returns true when the app is in the demo phase
	 */
	public static boolean isDemoAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.demo_available);
	}

	/**
	 * @return Returns true when in settings it is possible to choose a preferred reader
	 */
	public static boolean canChoosePreferredReaderInSettings(Context context) {
		return context.getResources().getBoolean(R.bool.can_choose_preferred_reader_in_settings);
	}

	/**
	 * @return Returns true when it should only be possible to download the preferred reader version where it is available
	 */
	public static boolean canOnlyDownloadPreferredReaderVersion(Context context) {
		return context.getResources().getBoolean(R.bool.only_download_preferred_reader_version);
	}

	/**
	 * @return Returns true when it should only be possible to download the main replica publication when secondary publications are available
	 */
	public static boolean canOnlyDownloadMainReplica(Context context) {
		return context.getResources().getBoolean(R.bool.only_download_main_replica);
	}

	/**
	 * @return Returns true when In App Billing for purchases should be used
	 */
	public static boolean isInAppBillingAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.in_app_billing_available);
	}

	/**
	 * Returns true when the settings should be available
	 */
	public static boolean isSettingsAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.settings_available);
	}

	/**
	 * Returns true when the help option should be available
	 */
	public static boolean isHelpAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.help_available);
	}

	/**
	 * Independent of isReplicaSpreadSwitchButtonAvailable, so a button can be configured without
	 * the spread itself being enabled.
	 */
	public static boolean isPdfSpreadAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.pdf_spread_available);
	}

	public static boolean isReplicaSpreadSwitchButtonAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.replica_spread_switch_available);
	}

	/**
	 * @return Returns true when enrichment should be enabled for replica publications.
	 */
	public static boolean isReplicaEnrichmentAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.replica_enrichment_available);
	}
	/**
	 * @return Returns true when categories should be displayed in
	 * reader
	 */
	public static boolean showCategoriesReader(Context context) {
		return context.getResources().getBoolean(R.bool.reader_show_categories);
	}

	/**
	 * @return Returns true when subscription should be available for replicate publications
	 */
	public static boolean getSubscriptionAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.subscription_available);
	}

	/**
	 * @return getUseDefaultDownloadToken
	 */
	public static boolean getUseDefaultDownloadToken(Context context) {
		// When false, the caller is expected to supply another token, such as the one from
		// getSecondaryDownloadToken.
		return context.getResources().getBoolean(R.bool.use_default_download_token);
	}

	/**
	 * @return isGCMAvailable
	 */
	public static boolean isGCMAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.gcm_available);
	}

	/**
	 * @return isInAppSubscriptionAvailable
	 */
	public static boolean isInAppSubscriptionAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.inapp_subscription_available);
	}
	
	/**
	 * @return isRegioDropdownHomeAvailable
	 */
	public static boolean isRegioDropdownHomeAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.regio_dropdown_home_available);
	}
	
	/**
	 * True only when getHomeStyle returns exactly 3. Any other home style, including the default,
	 * yields false.
	 */
	public static boolean isNightEdition(Context context) {
		return getHomeStyle(context) == 3;
	}
	
	public static boolean isTablet7inchEnabled(Context context) {
		return context.getResources().getBoolean(R.bool.tablet_7inch_enabled);
	}

	/**
	 * A resource flag only. No platform version check is done here, so the caller must combine it
	 * with the running API level.
	 */
	public static boolean isTabletHoneycombDisabled(Context context) {
		return context.getResources().getBoolean(R.bool.tablet_honeycomb_disabled);
	}
	
	/**
	 * @return isReplicaCategoryUppercase
	 */
	public static boolean isReplicaCategoryUppercase(Context context) {
		return context.getResources().getBoolean(R.bool.replica_category_uppercase);
	}
	
	/**
	 * @return hasPhoneTabletOptimizedIdentifier
	 */
	public static boolean hasPhoneTabletOptimizedIdentifier(Context context) {
		return context.getResources().getBoolean(R.bool.phone_has_tabletoptimized_identifier);
	}
	
	/**
	 * @return isSubscriptionValidateEmail
	 */
	public static boolean isSubscriptionValidateEmail(Context context) {
		return context.getResources().getBoolean(R.bool.subscription_validate_email);
	}
	
	/**
	 * @return doShowInAppSubscriptionImmediately
	 */
	public static boolean doShowInAppSubscriptionImmediately(Context context) {
		return context.getResources().getBoolean(R.bool.in_app_subscription_show);
	}

	/**
	 * @return InAppSubscription
	 */
	public static boolean InAppSubscription(Context context) {
		return context.getResources().getBoolean(R.bool.subscription_validate_email);
	}

	public static boolean isArchiveDateUppercase(Context context) {
		return context.getResources().getBoolean(R.bool.archive_date_uppercase);
	}

	public static boolean isArchiveDateShowWeekday(Context context) {
		return context.getResources().getBoolean(R.bool.archive_date_show_weekday);
	}

	public static boolean hasArchiveInDays(Context context) {
		return context.getResources().getBoolean(R.bool.archive_in_days);
	}

	public static boolean tabletOptimizedCoverShowNumberOfFreeDownloads(Context context) {
		return context.getResources().getBoolean(R.bool.tabletoptimized_cover_show_number_of_free_downloads);
	}
	
	/**
	 * @return getTabletDeviceIdentifier
	 */
	public static String getTabletDeviceIdentifier(Context context) {
		// Returns whatever string the resources hold, which may be empty, so callers cannot rely
		// on a non-empty identifier.
		return context.getResources().getString(R.string.tablet_deviceIdentifier);
	}
	
	/**
	 * @return inAppSubscriptionPrefix
	 */
	public static String inAppSubscriptionPrefix(Context context) {
		// A prefix rather than a full product id. Callers append their own suffix to build the id.
		return context.getResources().getString(R.string.in_app_subscription_prefix);
	}

	/**
	 * @return getSubscriptionClientType
	 */
	public static String getSubscriptionClientType(Context context) {
		return context.getResources().getString(R.string.subscription_type);
	}
	
	/**
	 * @return getBillingPublicKey
	 */
	public static String getBillingPublicKey(Context context) {
		// Read from resources at run time rather than compiled into a constant, so each build
		// flavour can carry its own value.
		return context.getResources().getString(R.string.billing_public_key);
	}
	
	/**
	 * @return getGoogleAnalyticsKey
	 */
	public static String getGoogleAnalyticsKey(Context context) {
		return context.getResources().getString(R.string.google_analytics);
	}
	
	/**
	 * @return getAppId
	 */
	public static String getAppId(Context context) {
		// Also used by getLiveNewsUrl as the first format argument, so changing this value changes
		// that URL too.
		return context.getResources().getString(R.string.app_id); 
	}
	
	/**
	 * @return getDefaultLanguage
	 */
	public static String getDefaultLanguage(Context context) {
		return context.getResources().getString(R.string.default_langauge); 
	}
	
	/**
	 * @return getCrittercismId
	 */
	public static String getCrittercismId(Context context) {
		return context.getResources().getString(R.string.crittercism_id);
	}
	
	/**
	 * @return getGCMProjectId
	 */
	public static String getGCMProjectId(Context context) {
		return context.getResources().getString(R.string.gcm_project_id);
	}
	
	/**
	 * @return getCategoryDividerText
	 */
	public static String getCategoryDividerText(Context context) {
		return context.getResources().getString(R.string.category_divider_text);
	}

	/**
	 * @return string with faq (help) url
	 */
	public static String getFaqUrl(Context context) {
		return context.getResources().getString(R.string.faq_url);
	}

	/**
	 * @return string with password recovery url
	 */
	public static String getPasswordRecoveryUrl(Context context) {
		return context.getResources().getString(R.string.password_recovery_url);
	}

	/**
	 * @return Returns true if custom image orientation preference is displayed
	 */
	public static boolean hasCustomImageDisplayOrientation(Context context) {
		return context.getResources().getBoolean(R.bool.custom_image_display_orientation);
	}

	/**
	 * @return getLiveNewsUrl
	 */
	public static String getLiveNewsUrl(Context context) {
		// Stays null when the package lookup fails, so callers must handle a null URL.
		String returnString = null;
		try {
			// Looks up this app's own package to get versionName, which becomes the second
			// argument of the URL pattern.
			String appVersion = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			String newsCategory = context.getResources().getString(R.string.livenews_category);
			// The livenews_url resource is a String.format pattern. Its arguments are filled in
			// order: app id, then version name, then category.
			String livenewsUrl = context.getResources().getString(R.string.livenews_url);
			// With a pattern "%s-%s-%s", app id "7", version "2.1" and category "news" give
			// "7-2.1-news". Unused trailing arguments are ignored, but a specifier the arguments
			// cannot satisfy throws IllegalFormatException, which is not caught here.
			returnString = String.format(livenewsUrl, getAppId(context), appVersion, newsCategory);
		} catch (PackageManager.NameNotFoundException e) {
			// Only NameNotFoundException is caught. Resource and format errors from the lines
			// above still propagate.
			e.printStackTrace();
		}
		return returnString;
	}
	
	/**
	 * @return getLiveNewsImageUrl
	 */
	public static String getLiveNewsImageUrl(Context context) {
		return context.getResources().getString(R.string.livenews_image_url);
	}

	/**
	 * @return string with the website url in digital
	 */
	public static String getDigitalWebsiteUrl(Context context) {
		return context.getResources().getString(R.string.digital_website_url);
	}
	
	/**
	 * @return getCategoryStyle
	 */
	public static int getCategoryStyle(Context context) {
		return context.getResources().getInteger(R.integer.category_style); 
	}
	
	/**
	 * @return getHomeStyle
	 */
	public static int getHomeStyle(Context context) {
		// isNightEdition depends on this value, so changing the home style resource also changes
		// that result.
		return context.getResources().getInteger(R.integer.home_style); 
	}
	
	 /**
     * @return getSupplementsStyle
     */
  public static int getSupplementsStyle(Context context) {
    return context.getResources().getInteger(R.integer.supplements_style);
  }
	
	/**
	 * @return getHomeDateFontSize
	 */
	public static int getHomeDateFontSize(Context context) {
		return context.getResources().getInteger(R.integer.home_date_font_size); 
	}

	/**
	 * @return Returns true if the regio should be shown after first startup
	 */
	public static boolean showRegionAfterFirstStartup(Context context) {
		return context.getResources().getBoolean(R.bool.regio_after_startup);
	}

	/**
	 * @return getNewsAppPackageName
	 */
	public static String getNewsAppPackageName(Context context) {
		return context.getResources().getString(R.string.news_app_package_name);
	}

	/**
	 * @return Returns true when there is a secondary download token besides the default download token
	 */
	public static boolean hasSecondaryDownloadToken(Context context) {
		// When true, getSecondaryDownloadToken is expected to return a usable token.
		return context.getResources().getBoolean(R.bool.has_secondary_downloadtoken);
	}

	/**
	 * @return advertisePhoneSplash
	 */
    public static String getAdvertisePhoneSplash(Context context) {
        return context.getResources().getString(R.string.advertise_phone_splash_url);
    }

	/**
	 * @return advertisePhonePdfInterstital
	 */
  public static String getAdvertisePhonePdfInterstital(Context context) {
    return context.getResources().getString(R.string.advertise_phone_pdf_interstitial_url);
  }

	/**
	 * @return advertisePhoneBannerTop
	 */
    public static String getAdvertisePhoneBannerTop(Context context) {
        return context.getResources().getString(R.string.advertise_phone_banner_top_url);
    }

	/**
	 * @return advertisePhoneBannerBottom
	 */
    public static String getAdvertisePhoneBannerBottom(Context context) {
        return context.getResources().getString(R.string.advertise_phone_banner_bottom_url);
    }

	/**
	 * @return advertiseTabletBannerTop
	 */
    public static String getAdvertisetabletBannerTop(Context context) {
        // Reads the tablet banner keys, which carry no "tablet" in their resource names, unlike
        // the phone keys above.
        return context.getResources().getString(R.string.advertise_banner_top_url);
    }

	/**
	 * @return advertiseTabletBannerBottom
	 */
    public static String getAdvertiseTabletBannerBottom(Context context) {
        return context.getResources().getString(R.string.advertise_banner_bottom_url);
    }

	/**
	 * @return advertiseTabletSplash
	 */
    public static String getAdvertiseTabletSplash(Context context) {
        return context.getResources().getString(R.string.advertise_splash_url);
    }

	/**
	 * @return advertiseTabletPdfInterstital
	 */
  public static String getAdvertiseTabletPdfInterstital(Context context) {
    return context.getResources().getString(R.string.advertise_pdf_interstitial_url);
  }

	/**
	 * @return getAppLocale
	 */
	public static String getAppLocale(Context context) {
		return context.getResources().getString(R.string.app_locale);
	}

	/**
	 * @return getReplicaPublicationTitleFormat
	 */
	public static String getReplicaPublicationTitleFormat(Context context) {
		return context.getResources().getString(R.string.replicaPublicationTitleFormat);
	}

	/**
	 * @return getArchiveDateFormat
	 */
	public static String getArchiveDateFormat(Context context) {
		return context.getResources().getString(R.string.archive_date_format);
	}

	/**
	 * @return getArchiveDateFont
	 */
	public static String getArchiveDateFont(Context context) {
		return context.getResources().getString(R.string.archive_date_font);
	}

	/**
	 * @return Returns the secondary download token
	 */
	public static String getSecondaryDownloadToken(Context contex){
		return contex.getResources().getString(R.string.secondary_download_token);
	}

	/**
	 * @return Returns the facebook id
	 */
	public static String getFacebookId(Context contex){
		return contex.getResources().getString(R.string.facebook_id);
	}
}
