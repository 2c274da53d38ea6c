/*
 * Binds the views of the settings screen into one object of typed, non-null references, so callers
 * reach each view through a field instead of repeated id lookups. Either inflate overload builds
 * the view tree from R.layout.activity_settings and hands its root to bind. bind looks up each
 * required descendant by id in a fixed order and throws a NullPointerException naming the first id
 * it cannot find. Only when every lookup succeeds does bind call the private constructor, which
 * copies each view into a final field. getRoot then returns the same root the views were found
 * under, and the binding holds no other state.
 */
package org.priroto.messages.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import org.priroto.commons.views.MyAppCompatCheckbox;
import org.priroto.commons.views.MyTextView;
import org.priroto.messages.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and exposed through getRoot. It refers to the same
   * CoordinatorLayout object as settingsCoordinator, because bind passes the root for both.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Like every view field except the coordinator, this is found under the root by its snake_case
   * id, here settings_app_password_protection. If the element with that id is not a
   * MyAppCompatCheckbox or a subclass, bind fails with a ClassCastException at the assignment.
   */
  @NonNull
  public final MyAppCompatCheckbox settingsAppPasswordProtection;

  /**
   * Every checkbox field has a RelativeLayout companion whose name adds Holder and whose id adds
   * _holder. Both are required lookups, so the layout must keep the pair together.
   */
  @NonNull
  public final RelativeLayout settingsAppPasswordProtectionHolder;

  @NonNull
  public final MyTextView settingsChangeDateTimeFormat;

  @NonNull
  public final RelativeLayout settingsChangeDateTimeFormatHolder;

  /**
   * Declared as plain View, so the assignment in bind accepts an element of any view class for
   * settings_color_customization_divider. The same holds for every divider field, which leaves
   * their element class free in the layout.
   */
  @NonNull
  public final View settingsColorCustomizationDivider;

  /**
   * Typed as ConstraintLayout, while every other field ending in Holder except settingsHolder is a
   * RelativeLayout. Changing this element's class in the layout means changing this type and the
   * local in bind too, or bind throws ClassCastException.
   */
  @NonNull
  public final ConstraintLayout settingsColorCustomizationHolder;

  /**
   * MyTextView paired by name with the ConstraintLayout holder above. Both are required, so
   * removing either id from the layout makes bind fail before any binding exists.
   */
  @NonNull
  public final MyTextView settingsColorCustomizationLabel;

  /**
   * Typed as the framework TextView rather than MyTextView. The general settings, notifications,
   * outgoing messages, recycle bin, migrating, desktop relay and security labels are typed the
   * same way, so any TextView subclass satisfies them.
   */
  @NonNull
  public final TextView settingsColorCustomizationSectionLabel;

  /**
   * Not looked up by id: bind fills it with the root itself, so this field and getRoot() return
   * the same object.
   */
  @NonNull
  public final CoordinatorLayout settingsCoordinator;

  /**
   * Its only named partner is settingsCustomizeNotificationsLabel. Unlike the checkbox rows, there
   * is no value view field beside it.
   */
  @NonNull
  public final RelativeLayout settingsCustomizeNotificationsHolder;

  @NonNull
  public final MyTextView settingsCustomizeNotificationsLabel;

  @NonNull
  public final View settingsDesktopRelayDivider;

  @NonNull
  public final TextView settingsDesktopRelayLabel;

  @NonNull
  public final RelativeLayout settingsEmptyRecycleBinHolder;

  @NonNull
  public final MyTextView settingsEmptyRecycleBinLabel;

  /**
   * Second MyTextView under the empty-recycle-bin names, alongside settingsEmptyRecycleBinLabel.
   * There is no field without a suffix for this entry, only Holder, Label and Size, and each of
   * those needs its own id.
   */
  @NonNull
  public final MyTextView settingsEmptyRecycleBinSize;

  @NonNull
  public final MyAppCompatCheckbox settingsEnableDeliveryReports;

  @NonNull
  public final RelativeLayout settingsEnableDeliveryReportsHolder;

  /**
   * The desktop relay checkbox, its holder, the relay URL and token entries, and the relay divider
   * and label are all plain required lookups. bind has no optional path for any of them.
   */
  @NonNull
  public final MyAppCompatCheckbox settingsEnableDesktopRelay;

  @NonNull
  public final RelativeLayout settingsEnableDesktopRelayHolder;

  @NonNull
  public final MyTextView settingsExportMessages;

  @NonNull
  public final RelativeLayout settingsExportMessagesHolder;

  @NonNull
  public final MyTextView settingsFontSize;

  @NonNull
  public final RelativeLayout settingsFontSizeHolder;

  /**
   * The font size entry has three fields: the value settingsFontSize, its holder and this label.
   * Language, lock-screen visibility, MMS file size limit, relay token and relay URL follow the
   * same value, holder and label pattern.
   */
  @NonNull
  public final MyTextView settingsFontSizeLabel;

  @NonNull
  public final View settingsGeneralSettingsDivider;

  @NonNull
  public final TextView settingsGeneralSettingsLabel;

  /**
   * Typed LinearLayout, unlike the per-row holders. It is a required lookup like the rest, found
   * anywhere below the root and not only among the root's direct children.
   */
  @NonNull
  public final LinearLayout settingsHolder;

  /**
   * The import and export entries each have a value view and a holder but no label field.
   */
  @NonNull
  public final MyTextView settingsImportMessages;

  @NonNull
  public final RelativeLayout settingsImportMessagesHolder;

  @NonNull
  public final MyTextView settingsLanguage;

  @NonNull
  public final RelativeLayout settingsLanguageHolder;

  @NonNull
  public final MyTextView settingsLanguageLabel;

  @NonNull
  public final MyTextView settingsLockScreenVisibility;

  @NonNull
  public final RelativeLayout settingsLockScreenVisibilityHolder;

  @NonNull
  public final MyTextView settingsLockScreenVisibilityLabel;

  @NonNull
  public final MyTextView settingsManageBlockedKeywords;

  @NonNull
  public final RelativeLayout settingsManageBlockedKeywordsHolder;

  @NonNull
  public final MyTextView settingsManageBlockedNumbers;

  @NonNull
  public final RelativeLayout settingsManageBlockedNumbersHolder;

  @NonNull
  public final View settingsMigratingDivider;

  @NonNull
  public final TextView settingsMigratingLabel;

  @NonNull
  public final MyTextView settingsMmsFileSizeLimit;

  @NonNull
  public final RelativeLayout settingsMmsFileSizeLimitHolder;

  @NonNull
  public final MyTextView settingsMmsFileSizeLimitLabel;

  /**
   * Looked up like any other descendant even though it is a container. The field type fixes the
   * element class, so the layout element for settings_nested_scrollview must be a NestedScrollView
   * or a subclass.
   */
  @NonNull
  public final NestedScrollView settingsNestedScrollview;

  @NonNull
  public final View settingsNotificationsDivider;

  @NonNull
  public final TextView settingsNotificationsLabel;

  @NonNull
  public final View settingsOutgoingMessagesDivider;

  @NonNull
  public final TextView settingsOutgoingMessagesLabel;

  /**
   * Required like every other entry: bind has no optional lookups, so no field in this class can
   * be null after construction.
   */
  @NonNull
  public final MyTextView settingsPurchaseThankYou;

  @NonNull
  public final RelativeLayout settingsPurchaseThankYouHolder;

  @NonNull
  public final View settingsRecycleBinDivider;

  @NonNull
  public final TextView settingsRecycleBinLabel;

  @NonNull
  public final MyTextView settingsRelayToken;

  @NonNull
  public final RelativeLayout settingsRelayTokenHolder;

  @NonNull
  public final MyTextView settingsRelayTokenLabel;

  @NonNull
  public final MyTextView settingsRelayUrl;

  @NonNull
  public final RelativeLayout settingsRelayUrlHolder;

  @NonNull
  public final MyTextView settingsRelayUrlLabel;

  @NonNull
  public final TextView settingsSecurityLabel;

  @NonNull
  public final MyAppCompatCheckbox settingsSendGroupMessageMms;

  @NonNull
  public final RelativeLayout settingsSendGroupMessageMmsHolder;

  @NonNull
  public final MyAppCompatCheckbox settingsSendLongMessageMms;

  @NonNull
  public final RelativeLayout settingsSendLongMessageMmsHolder;

  @NonNull
  public final MyAppCompatCheckbox settingsSendOnEnter;

  @NonNull
  public final RelativeLayout settingsSendOnEnterHolder;

  @NonNull
  public final MyAppCompatCheckbox settingsShowCharacterCounter;

  @NonNull
  public final RelativeLayout settingsShowCharacterCounterHolder;

  /**
   * MaterialToolbar from the Material Components library. Swapping the layout element for a plain
   * Toolbar would compile but make bind fail with ClassCastException, since a Toolbar is not a
   * MaterialToolbar.
   */
  @NonNull
  public final MaterialToolbar settingsToolbar;

  @NonNull
  public final MyAppCompatCheckbox settingsUseEnglish;

  @NonNull
  public final RelativeLayout settingsUseEnglishHolder;

  @NonNull
  public final MyAppCompatCheckbox settingsUseRecycleBin;

  @NonNull
  public final RelativeLayout settingsUseRecycleBinHolder;

  @NonNull
  public final MyAppCompatCheckbox settingsUseSimpleCharacters;

  @NonNull
  public final RelativeLayout settingsUseSimpleCharactersHolder;

  /**
   * Private, so that only bind can build a binding, after every lookup has succeeded. It stores
   * the arguments without checks. The parameter order must match the argument list at the end of
   * bind: many neighbours share a type, and swapping two of them would still compile.
   */
  private ActivitySettingsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MyAppCompatCheckbox settingsAppPasswordProtection,
      @NonNull RelativeLayout settingsAppPasswordProtectionHolder,
      @NonNull MyTextView settingsChangeDateTimeFormat,
      @NonNull RelativeLayout settingsChangeDateTimeFormatHolder,
      @NonNull View settingsColorCustomizationDivider,
      @NonNull ConstraintLayout settingsColorCustomizationHolder,
      @NonNull MyTextView settingsColorCustomizationLabel,
      @NonNull TextView settingsColorCustomizationSectionLabel,
      @NonNull CoordinatorLayout settingsCoordinator,
      @NonNull RelativeLayout settingsCustomizeNotificationsHolder,
      @NonNull MyTextView settingsCustomizeNotificationsLabel,
      @NonNull View settingsDesktopRelayDivider, @NonNull TextView settingsDesktopRelayLabel,
      @NonNull RelativeLayout settingsEmptyRecycleBinHolder,
      @NonNull MyTextView settingsEmptyRecycleBinLabel,
      @NonNull MyTextView settingsEmptyRecycleBinSize,
      @NonNull MyAppCompatCheckbox settingsEnableDeliveryReports,
      @NonNull RelativeLayout settingsEnableDeliveryReportsHolder,
      @NonNull MyAppCompatCheckbox settingsEnableDesktopRelay,
      @NonNull RelativeLayout settingsEnableDesktopRelayHolder,
      @NonNull MyTextView settingsExportMessages,
      @NonNull RelativeLayout settingsExportMessagesHolder, @NonNull MyTextView settingsFontSize,
      @NonNull RelativeLayout settingsFontSizeHolder, @NonNull MyTextView settingsFontSizeLabel,
      @NonNull View settingsGeneralSettingsDivider,
      @NonNull TextView settingsGeneralSettingsLabel, @NonNull LinearLayout settingsHolder,
      @NonNull MyTextView settingsImportMessages,
      @NonNull RelativeLayout settingsImportMessagesHolder, @NonNull MyTextView settingsLanguage,
      @NonNull RelativeLayout settingsLanguageHolder, @NonNull MyTextView settingsLanguageLabel,
      @NonNull MyTextView settingsLockScreenVisibility,
      @NonNull RelativeLayout settingsLockScreenVisibilityHolder,
      @NonNull MyTextView settingsLockScreenVisibilityLabel,
      @NonNull MyTextView settingsManageBlockedKeywords,
      @NonNull RelativeLayout settingsManageBlockedKeywordsHolder,
      @NonNull MyTextView settingsManageBlockedNumbers,
      @NonNull RelativeLayout settingsManageBlockedNumbersHolder,
      @NonNull View settingsMigratingDivider, @NonNull TextView settingsMigratingLabel,
      @NonNull MyTextView settingsMmsFileSizeLimit,
      @NonNull RelativeLayout settingsMmsFileSizeLimitHolder,
      @NonNull MyTextView settingsMmsFileSizeLimitLabel,
      @NonNull NestedScrollView settingsNestedScrollview,
      @NonNull View settingsNotificationsDivider, @NonNull TextView settingsNotificationsLabel,
      @NonNull View settingsOutgoingMessagesDivider,
      @NonNull TextView settingsOutgoingMessagesLabel,
      @NonNull MyTextView settingsPurchaseThankYou,
      @NonNull RelativeLayout settingsPurchaseThankYouHolder,
      @NonNull View settingsRecycleBinDivider, @NonNull TextView settingsRecycleBinLabel,
      @NonNull MyTextView settingsRelayToken, @NonNull RelativeLayout settingsRelayTokenHolder,
      @NonNull MyTextView settingsRelayTokenLabel, @NonNull MyTextView settingsRelayUrl,
      @NonNull RelativeLayout settingsRelayUrlHolder, @NonNull MyTextView settingsRelayUrlLabel,
      @NonNull TextView settingsSecurityLabel,
      @NonNull MyAppCompatCheckbox settingsSendGroupMessageMms,
      @NonNull RelativeLayout settingsSendGroupMessageMmsHolder,
      @NonNull MyAppCompatCheckbox settingsSendLongMessageMms,
      @NonNull RelativeLayout settingsSendLongMessageMmsHolder,
      @NonNull MyAppCompatCheckbox settingsSendOnEnter,
      @NonNull RelativeLayout settingsSendOnEnterHolder,
      @NonNull MyAppCompatCheckbox settingsShowCharacterCounter,
      @NonNull RelativeLayout settingsShowCharacterCounterHolder,
      @NonNull MaterialToolbar settingsToolbar, @NonNull MyAppCompatCheckbox settingsUseEnglish,
      @NonNull RelativeLayout settingsUseEnglishHolder,
      @NonNull MyAppCompatCheckbox settingsUseRecycleBin,
      @NonNull RelativeLayout settingsUseRecycleBinHolder,
      @NonNull MyAppCompatCheckbox settingsUseSimpleCharacters,
      @NonNull RelativeLayout settingsUseSimpleCharactersHolder) {
    // The root is stored separately from settingsCoordinator, even though bind passes the same
    // object for both parameters.
    this.rootView = rootView;
    this.settingsAppPasswordProtection = settingsAppPasswordProtection;
    this.settingsAppPasswordProtectionHolder = settingsAppPasswordProtectionHolder;
    this.settingsChangeDateTimeFormat = settingsChangeDateTimeFormat;
    this.settingsChangeDateTimeFormatHolder = settingsChangeDateTimeFormatHolder;
    this.settingsColorCustomizationDivider = settingsColorCustomizationDivider;
    this.settingsColorCustomizationHolder = settingsColorCustomizationHolder;
    this.settingsColorCustomizationLabel = settingsColorCustomizationLabel;
    this.settingsColorCustomizationSectionLabel = settingsColorCustomizationSectionLabel;
    this.settingsCoordinator = settingsCoordinator;
    this.settingsCustomizeNotificationsHolder = settingsCustomizeNotificationsHolder;
    this.settingsCustomizeNotificationsLabel = settingsCustomizeNotificationsLabel;
    this.settingsDesktopRelayDivider = settingsDesktopRelayDivider;
    this.settingsDesktopRelayLabel = settingsDesktopRelayLabel;
    this.settingsEmptyRecycleBinHolder = settingsEmptyRecycleBinHolder;
    this.settingsEmptyRecycleBinLabel = settingsEmptyRecycleBinLabel;
    this.settingsEmptyRecycleBinSize = settingsEmptyRecycleBinSize;
    this.settingsEnableDeliveryReports = settingsEnableDeliveryReports;
    this.settingsEnableDeliveryReportsHolder = settingsEnableDeliveryReportsHolder;
    this.settingsEnableDesktopRelay = settingsEnableDesktopRelay;
    this.settingsEnableDesktopRelayHolder = settingsEnableDesktopRelayHolder;
    this.settingsExportMessages = settingsExportMessages;
    this.settingsExportMessagesHolder = settingsExportMessagesHolder;
    this.settingsFontSize = settingsFontSize;
    this.settingsFontSizeHolder = settingsFontSizeHolder;
    this.settingsFontSizeLabel = settingsFontSizeLabel;
    this.settingsGeneralSettingsDivider = settingsGeneralSettingsDivider;
    this.settingsGeneralSettingsLabel = settingsGeneralSettingsLabel;
    this.settingsHolder = settingsHolder;
    this.settingsImportMessages = settingsImportMessages;
    this.settingsImportMessagesHolder = settingsImportMessagesHolder;
    this.settingsLanguage = settingsLanguage;
    this.settingsLanguageHolder = settingsLanguageHolder;
    this.settingsLanguageLabel = settingsLanguageLabel;
    this.settingsLockScreenVisibility = settingsLockScreenVisibility;
    this.settingsLockScreenVisibilityHolder = settingsLockScreenVisibilityHolder;
    this.settingsLockScreenVisibilityLabel = settingsLockScreenVisibilityLabel;
    this.settingsManageBlockedKeywords = settingsManageBlockedKeywords;
    this.settingsManageBlockedKeywordsHolder = settingsManageBlockedKeywordsHolder;
    this.settingsManageBlockedNumbers = settingsManageBlockedNumbers;
    this.settingsManageBlockedNumbersHolder = settingsManageBlockedNumbersHolder;
    this.settingsMigratingDivider = settingsMigratingDivider;
    this.settingsMigratingLabel = settingsMigratingLabel;
    this.settingsMmsFileSizeLimit = settingsMmsFileSizeLimit;
    this.settingsMmsFileSizeLimitHolder = settingsMmsFileSizeLimitHolder;
    this.settingsMmsFileSizeLimitLabel = settingsMmsFileSizeLimitLabel;
    this.settingsNestedScrollview = settingsNestedScrollview;
    this.settingsNotificationsDivider = settingsNotificationsDivider;
    this.settingsNotificationsLabel = settingsNotificationsLabel;
    this.settingsOutgoingMessagesDivider = settingsOutgoingMessagesDivider;
    this.settingsOutgoingMessagesLabel = settingsOutgoingMessagesLabel;
    this.settingsPurchaseThankYou = settingsPurchaseThankYou;
    this.settingsPurchaseThankYouHolder = settingsPurchaseThankYouHolder;
    this.settingsRecycleBinDivider = settingsRecycleBinDivider;
    this.settingsRecycleBinLabel = settingsRecycleBinLabel;
    this.settingsRelayToken = settingsRelayToken;
    this.settingsRelayTokenHolder = settingsRelayTokenHolder;
    this.settingsRelayTokenLabel = settingsRelayTokenLabel;
    this.settingsRelayUrl = settingsRelayUrl;
    this.settingsRelayUrlHolder = settingsRelayUrlHolder;
    this.settingsRelayUrlLabel = settingsRelayUrlLabel;
    this.settingsSecurityLabel = settingsSecurityLabel;
    this.settingsSendGroupMessageMms = settingsSendGroupMessageMms;
    this.settingsSendGroupMessageMmsHolder = settingsSendGroupMessageMmsHolder;
    this.settingsSendLongMessageMms = settingsSendLongMessageMms;
    this.settingsSendLongMessageMmsHolder = settingsSendLongMessageMmsHolder;
    this.settingsSendOnEnter = settingsSendOnEnter;
    this.settingsSendOnEnterHolder = settingsSendOnEnterHolder;
    this.settingsShowCharacterCounter = settingsShowCharacterCounter;
    this.settingsShowCharacterCounterHolder = settingsShowCharacterCounterHolder;
    this.settingsToolbar = settingsToolbar;
    this.settingsUseEnglish = settingsUseEnglish;
    this.settingsUseEnglishHolder = settingsUseEnglishHolder;
    this.settingsUseRecycleBin = settingsUseRecycleBin;
    this.settingsUseRecycleBinHolder = settingsUseRecycleBinHolder;
    this.settingsUseSimpleCharacters = settingsUseSimpleCharacters;
    // After this assignment every final field is set. Java's definite-assignment rules reject a
    // constructor that leaves a blank final field unassigned, so adding a field forces an
    // assignment here.
    this.settingsUseSimpleCharactersHolder = settingsUseSimpleCharactersHolder;
  }

  /**
   * Covariant override of ViewBinding.getRoot, which is declared to return View. Narrowing the
   * return type to CoordinatorLayout spares callers a cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached. The caller must add the root to a window or parent itself.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, first supplies layout params that fit it. The root is added to the
   * parent only when attachToParent is true. A null parent with attachToParent true ends in a
   * NullPointerException at addView.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView below keeps attachment out of LayoutInflater. With
    // true, inflate would return the parent instead of the new root, and bind would then search
    // the parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      // Adding the view before bind means that if bind then throws, the unbound view stays
      // attached to the parent.
      parent.addView(root);
    }
    // bind receives the inflated root, not the parent, so lookups search only the new tree.
    return bind(root);
  }

  /**
   * Works on any already-inflated view, not only one from inflate. The root must be a
   * CoordinatorLayout, and every required id must resolve to a descendant of the declared type.
   * Otherwise an exception escapes and no binding is returned. The root's own id is never checked.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The labelled block makes break missingId jump to the error path after it. A complete pass
    // leaves through the return inside the block, so control reaches the throw only through a
    // break.
    missingId: {
      // id is set before each lookup so that after a break it still holds the id that failed. For
      // example, a missing settings_app_password_protection stops here, before any other lookup
      // runs.
      id = R.id.settings_app_password_protection;
      // findChildViewById searches the root's descendants and returns null when none has the id.
      // The typed local makes the result a checked cast, so a view of another class throws
      // ClassCastException here instead of taking the null path.
      MyAppCompatCheckbox settingsAppPasswordProtection = ViewBindings.findChildViewById(rootView, id);
      // The null check is the only guard. Without it, a missing view would reach a @NonNull field
      // and fail only later, at its first use.
      if (settingsAppPasswordProtection == null) {
        break missingId;
      }

      id = R.id.settings_app_password_protection_holder;
      RelativeLayout settingsAppPasswordProtectionHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsAppPasswordProtectionHolder == null) {
        break missingId;
      }

      id = R.id.settings_change_date_time_format;
      MyTextView settingsChangeDateTimeFormat = ViewBindings.findChildViewById(rootView, id);
      if (settingsChangeDateTimeFormat == null) {
        break missingId;
      }

      id = R.id.settings_change_date_time_format_holder;
      RelativeLayout settingsChangeDateTimeFormatHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsChangeDateTimeFormatHolder == null) {
        break missingId;
      }

      id = R.id.settings_color_customization_divider;
      View settingsColorCustomizationDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsColorCustomizationDivider == null) {
        break missingId;
      }

      id = R.id.settings_color_customization_holder;
      // The only lookup typed ConstraintLayout. A RelativeLayout with this id would compile and
      // then fail here at run time with ClassCastException.
      ConstraintLayout settingsColorCustomizationHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsColorCustomizationHolder == null) {
        break missingId;
      }

      id = R.id.settings_color_customization_label;
      MyTextView settingsColorCustomizationLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsColorCustomizationLabel == null) {
        break missingId;
      }

      id = R.id.settings_color_customization_section_label;
      TextView settingsColorCustomizationSectionLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsColorCustomizationSectionLabel == null) {
        break missingId;
      }

      // The root is cast rather than searched for, because the lookup only covers descendants. A
      // root that is not a CoordinatorLayout throws ClassCastException here, but only after the
      // eight lookups above succeed, so a missing earlier id is reported first.
      CoordinatorLayout settingsCoordinator = (CoordinatorLayout) rootView;

      // Lookups resume after the cast in the same alphabetical-by-id order as the fields. This
      // order decides which id is reported when several are missing.
      id = R.id.settings_customize_notifications_holder;
      RelativeLayout settingsCustomizeNotificationsHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsCustomizeNotificationsHolder == null) {
        break missingId;
      }

      id = R.id.settings_customize_notifications_label;
      MyTextView settingsCustomizeNotificationsLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsCustomizeNotificationsLabel == null) {
        break missingId;
      }

      id = R.id.settings_desktop_relay_divider;
      View settingsDesktopRelayDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsDesktopRelayDivider == null) {
        break missingId;
      }

      id = R.id.settings_desktop_relay_label;
      TextView settingsDesktopRelayLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsDesktopRelayLabel == null) {
        break missingId;
      }

      id = R.id.settings_empty_recycle_bin_holder;
      RelativeLayout settingsEmptyRecycleBinHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsEmptyRecycleBinHolder == null) {
        break missingId;
      }

      id = R.id.settings_empty_recycle_bin_label;
      MyTextView settingsEmptyRecycleBinLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsEmptyRecycleBinLabel == null) {
        break missingId;
      }

      // Looked up separately from the label above, under its own id. Giving both the same id would
      // bind the same view to both fields, or fail the type check.
      id = R.id.settings_empty_recycle_bin_size;
      MyTextView settingsEmptyRecycleBinSize = ViewBindings.findChildViewById(rootView, id);
      if (settingsEmptyRecycleBinSize == null) {
        break missingId;
      }

      id = R.id.settings_enable_delivery_reports;
      MyAppCompatCheckbox settingsEnableDeliveryReports = ViewBindings.findChildViewById(rootView, id);
      if (settingsEnableDeliveryReports == null) {
        break missingId;
      }

      id = R.id.settings_enable_delivery_reports_holder;
      RelativeLayout settingsEnableDeliveryReportsHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsEnableDeliveryReportsHolder == null) {
        break missingId;
      }

      id = R.id.settings_enable_desktop_relay;
      MyAppCompatCheckbox settingsEnableDesktopRelay = ViewBindings.findChildViewById(rootView, id);
      if (settingsEnableDesktopRelay == null) {
        break missingId;
      }

      id = R.id.settings_enable_desktop_relay_holder;
      RelativeLayout settingsEnableDesktopRelayHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsEnableDesktopRelayHolder == null) {
        break missingId;
      }

      id = R.id.settings_export_messages;
      MyTextView settingsExportMessages = ViewBindings.findChildViewById(rootView, id);
      if (settingsExportMessages == null) {
        break missingId;
      }

      id = R.id.settings_export_messages_holder;
      RelativeLayout settingsExportMessagesHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsExportMessagesHolder == null) {
        break missingId;
      }

      // Example: if both settings_font_size and settings_toolbar are absent, the break here leaves
      // id at settings_font_size. The toolbar is never looked up, so only the first id is named.
      id = R.id.settings_font_size;
      MyTextView settingsFontSize = ViewBindings.findChildViewById(rootView, id);
      if (settingsFontSize == null) {
        break missingId;
      }

      id = R.id.settings_font_size_holder;
      RelativeLayout settingsFontSizeHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsFontSizeHolder == null) {
        break missingId;
      }

      id = R.id.settings_font_size_label;
      MyTextView settingsFontSizeLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsFontSizeLabel == null) {
        break missingId;
      }

      id = R.id.settings_general_settings_divider;
      View settingsGeneralSettingsDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsGeneralSettingsDivider == null) {
        break missingId;
      }

      id = R.id.settings_general_settings_label;
      TextView settingsGeneralSettingsLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsGeneralSettingsLabel == null) {
        break missingId;
      }

      id = R.id.settings_holder;
      // LinearLayout lookup. The checked type comes from this local, not from the field, so the
      // two must change together.
      LinearLayout settingsHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsHolder == null) {
        break missingId;
      }

      id = R.id.settings_import_messages;
      MyTextView settingsImportMessages = ViewBindings.findChildViewById(rootView, id);
      if (settingsImportMessages == null) {
        break missingId;
      }

      id = R.id.settings_import_messages_holder;
      RelativeLayout settingsImportMessagesHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsImportMessagesHolder == null) {
        break missingId;
      }

      id = R.id.settings_language;
      MyTextView settingsLanguage = ViewBindings.findChildViewById(rootView, id);
      if (settingsLanguage == null) {
        break missingId;
      }

      id = R.id.settings_language_holder;
      RelativeLayout settingsLanguageHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsLanguageHolder == null) {
        break missingId;
      }

      id = R.id.settings_language_label;
      MyTextView settingsLanguageLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsLanguageLabel == null) {
        break missingId;
      }

      id = R.id.settings_lock_screen_visibility;
      MyTextView settingsLockScreenVisibility = ViewBindings.findChildViewById(rootView, id);
      if (settingsLockScreenVisibility == null) {
        break missingId;
      }

      id = R.id.settings_lock_screen_visibility_holder;
      RelativeLayout settingsLockScreenVisibilityHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsLockScreenVisibilityHolder == null) {
        break missingId;
      }

      id = R.id.settings_lock_screen_visibility_label;
      MyTextView settingsLockScreenVisibilityLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsLockScreenVisibilityLabel == null) {
        break missingId;
      }

      id = R.id.settings_manage_blocked_keywords;
      MyTextView settingsManageBlockedKeywords = ViewBindings.findChildViewById(rootView, id);
      if (settingsManageBlockedKeywords == null) {
        break missingId;
      }

      id = R.id.settings_manage_blocked_keywords_holder;
      RelativeLayout settingsManageBlockedKeywordsHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsManageBlockedKeywordsHolder == null) {
        break missingId;
      }

      id = R.id.settings_manage_blocked_numbers;
      MyTextView settingsManageBlockedNumbers = ViewBindings.findChildViewById(rootView, id);
      if (settingsManageBlockedNumbers == null) {
        break missingId;
      }

      id = R.id.settings_manage_blocked_numbers_holder;
      RelativeLayout settingsManageBlockedNumbersHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsManageBlockedNumbersHolder == null) {
        break missingId;
      }

      id = R.id.settings_migrating_divider;
      View settingsMigratingDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsMigratingDivider == null) {
        break missingId;
      }

      id = R.id.settings_migrating_label;
      TextView settingsMigratingLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsMigratingLabel == null) {
        break missingId;
      }

      id = R.id.settings_mms_file_size_limit;
      MyTextView settingsMmsFileSizeLimit = ViewBindings.findChildViewById(rootView, id);
      if (settingsMmsFileSizeLimit == null) {
        break missingId;
      }

      id = R.id.settings_mms_file_size_limit_holder;
      RelativeLayout settingsMmsFileSizeLimitHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsMmsFileSizeLimitHolder == null) {
        break missingId;
      }

      id = R.id.settings_mms_file_size_limit_label;
      MyTextView settingsMmsFileSizeLimitLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsMmsFileSizeLimitLabel == null) {
        break missingId;
      }

      // Containers are checked in their alphabetical place, not before their children. If a
      // container and its subtree are removed, the reported id can be a child's id that sorts
      // earlier than the container's.
      id = R.id.settings_nested_scrollview;
      NestedScrollView settingsNestedScrollview = ViewBindings.findChildViewById(rootView, id);
      if (settingsNestedScrollview == null) {
        break missingId;
      }

      id = R.id.settings_notifications_divider;
      View settingsNotificationsDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsNotificationsDivider == null) {
        break missingId;
      }

      id = R.id.settings_notifications_label;
      TextView settingsNotificationsLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsNotificationsLabel == null) {
        break missingId;
      }

      id = R.id.settings_outgoing_messages_divider;
      View settingsOutgoingMessagesDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsOutgoingMessagesDivider == null) {
        break missingId;
      }

      id = R.id.settings_outgoing_messages_label;
      TextView settingsOutgoingMessagesLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsOutgoingMessagesLabel == null) {
        break missingId;
      }

      id = R.id.settings_purchase_thank_you;
      MyTextView settingsPurchaseThankYou = ViewBindings.findChildViewById(rootView, id);
      if (settingsPurchaseThankYou == null) {
        break missingId;
      }

      id = R.id.settings_purchase_thank_you_holder;
      RelativeLayout settingsPurchaseThankYouHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsPurchaseThankYouHolder == null) {
        break missingId;
      }

      id = R.id.settings_recycle_bin_divider;
      View settingsRecycleBinDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsRecycleBinDivider == null) {
        break missingId;
      }

      id = R.id.settings_recycle_bin_label;
      TextView settingsRecycleBinLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsRecycleBinLabel == null) {
        break missingId;
      }

      // Example of the three-part pattern: token value, holder, then label. settings_relay_token
      // sorts before settings_relay_token_holder, which sorts before settings_relay_token_label.
      id = R.id.settings_relay_token;
      MyTextView settingsRelayToken = ViewBindings.findChildViewById(rootView, id);
      if (settingsRelayToken == null) {
        break missingId;
      }

      id = R.id.settings_relay_token_holder;
      RelativeLayout settingsRelayTokenHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsRelayTokenHolder == null) {
        break missingId;
      }

      id = R.id.settings_relay_token_label;
      MyTextView settingsRelayTokenLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsRelayTokenLabel == null) {
        break missingId;
      }

      id = R.id.settings_relay_url;
      MyTextView settingsRelayUrl = ViewBindings.findChildViewById(rootView, id);
      if (settingsRelayUrl == null) {
        break missingId;
      }

      id = R.id.settings_relay_url_holder;
      RelativeLayout settingsRelayUrlHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsRelayUrlHolder == null) {
        break missingId;
      }

      id = R.id.settings_relay_url_label;
      MyTextView settingsRelayUrlLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsRelayUrlLabel == null) {
        break missingId;
      }

      id = R.id.settings_security_label;
      TextView settingsSecurityLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsSecurityLabel == null) {
        break missingId;
      }

      id = R.id.settings_send_group_message_mms;
      MyAppCompatCheckbox settingsSendGroupMessageMms = ViewBindings.findChildViewById(rootView, id);
      if (settingsSendGroupMessageMms == null) {
        break missingId;
      }

      id = R.id.settings_send_group_message_mms_holder;
      RelativeLayout settingsSendGroupMessageMmsHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsSendGroupMessageMmsHolder == null) {
        break missingId;
      }

      id = R.id.settings_send_long_message_mms;
      MyAppCompatCheckbox settingsSendLongMessageMms = ViewBindings.findChildViewById(rootView, id);
      if (settingsSendLongMessageMms == null) {
        break missingId;
      }

      id = R.id.settings_send_long_message_mms_holder;
      RelativeLayout settingsSendLongMessageMmsHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsSendLongMessageMmsHolder == null) {
        break missingId;
      }

      id = R.id.settings_send_on_enter;
      MyAppCompatCheckbox settingsSendOnEnter = ViewBindings.findChildViewById(rootView, id);
      if (settingsSendOnEnter == null) {
        break missingId;
      }

      id = R.id.settings_send_on_enter_holder;
      RelativeLayout settingsSendOnEnterHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsSendOnEnterHolder == null) {
        break missingId;
      }

      id = R.id.settings_show_character_counter;
      MyAppCompatCheckbox settingsShowCharacterCounter = ViewBindings.findChildViewById(rootView, id);
      if (settingsShowCharacterCounter == null) {
        break missingId;
      }

      id = R.id.settings_show_character_counter_holder;
      RelativeLayout settingsShowCharacterCounterHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsShowCharacterCounterHolder == null) {
        break missingId;
      }

      // If an element here has the right id but is not a MaterialToolbar, the assignment throws
      // ClassCastException rather than taking the NullPointerException path.
      id = R.id.settings_toolbar;
      MaterialToolbar settingsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsToolbar == null) {
        break missingId;
      }

      id = R.id.settings_use_english;
      MyAppCompatCheckbox settingsUseEnglish = ViewBindings.findChildViewById(rootView, id);
      if (settingsUseEnglish == null) {
        break missingId;
      }

      id = R.id.settings_use_english_holder;
      RelativeLayout settingsUseEnglishHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsUseEnglishHolder == null) {
        break missingId;
      }

      id = R.id.settings_use_recycle_bin;
      MyAppCompatCheckbox settingsUseRecycleBin = ViewBindings.findChildViewById(rootView, id);
      if (settingsUseRecycleBin == null) {
        break missingId;
      }

      id = R.id.settings_use_recycle_bin_holder;
      RelativeLayout settingsUseRecycleBinHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsUseRecycleBinHolder == null) {
        break missingId;
      }

      id = R.id.settings_use_simple_characters;
      MyAppCompatCheckbox settingsUseSimpleCharacters = ViewBindings.findChildViewById(rootView, id);
      if (settingsUseSimpleCharacters == null) {
        break missingId;
      }

      // Last lookup. Passing it means every required view exists with its declared type, and only
      // the constructor call remains.
      id = R.id.settings_use_simple_characters_holder;
      RelativeLayout settingsUseSimpleCharactersHolder = ViewBindings.findChildViewById(rootView, id);
      if (settingsUseSimpleCharactersHolder == null) {
        break missingId;
      }

      // The root is cast again for the first argument, and settingsCoordinator holds the earlier
      // cast of the same object. Arguments follow the constructor's parameter order, where
      // positions of equal type can be swapped without a compile error.
      return new ActivitySettingsBinding((CoordinatorLayout) rootView, settingsAppPasswordProtection,
          settingsAppPasswordProtectionHolder, settingsChangeDateTimeFormat,
          settingsChangeDateTimeFormatHolder, settingsColorCustomizationDivider,
          settingsColorCustomizationHolder, settingsColorCustomizationLabel,
          settingsColorCustomizationSectionLabel, settingsCoordinator,
          settingsCustomizeNotificationsHolder, settingsCustomizeNotificationsLabel,
          settingsDesktopRelayDivider, settingsDesktopRelayLabel, settingsEmptyRecycleBinHolder,
          settingsEmptyRecycleBinLabel, settingsEmptyRecycleBinSize, settingsEnableDeliveryReports,
          settingsEnableDeliveryReportsHolder, settingsEnableDesktopRelay,
          settingsEnableDesktopRelayHolder, settingsExportMessages, settingsExportMessagesHolder,
          settingsFontSize, settingsFontSizeHolder, settingsFontSizeLabel,
          settingsGeneralSettingsDivider, settingsGeneralSettingsLabel, settingsHolder,
          settingsImportMessages, settingsImportMessagesHolder, settingsLanguage,
          settingsLanguageHolder, settingsLanguageLabel, settingsLockScreenVisibility,
          settingsLockScreenVisibilityHolder, settingsLockScreenVisibilityLabel,
          settingsManageBlockedKeywords, settingsManageBlockedKeywordsHolder,
          settingsManageBlockedNumbers, settingsManageBlockedNumbersHolder,
          settingsMigratingDivider, settingsMigratingLabel, settingsMmsFileSizeLimit,
          settingsMmsFileSizeLimitHolder, settingsMmsFileSizeLimitLabel,
          settingsNestedScrollview, settingsNotificationsDivider, settingsNotificationsLabel,
          settingsOutgoingMessagesDivider, settingsOutgoingMessagesLabel,
          settingsPurchaseThankYou, settingsPurchaseThankYouHolder, settingsRecycleBinDivider,
          settingsRecycleBinLabel, settingsRelayToken, settingsRelayTokenHolder,
          settingsRelayTokenLabel, settingsRelayUrl, settingsRelayUrlHolder,
          settingsRelayUrlLabel, settingsSecurityLabel, settingsSendGroupMessageMms,
          settingsSendGroupMessageMmsHolder, settingsSendLongMessageMms,
          settingsSendLongMessageMmsHolder, settingsSendOnEnter, settingsSendOnEnterHolder,
          settingsShowCharacterCounter, settingsShowCharacterCounterHolder, settingsToolbar,
          settingsUseEnglish, settingsUseEnglishHolder, settingsUseRecycleBin,
          settingsUseRecycleBinHolder, settingsUseSimpleCharacters,
          settingsUseSimpleCharactersHolder);
    }
    // Reached only through a break, with id holding the failing lookup's id. getResourceName turns
    // it into the package:type/entry form, for example <package>:id/settings_toolbar when the
    // toolbar lookup failed. An id unknown to the root's Resources would raise
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown even though nothing was dereferenced, so callers see one
    // exception type for every missing view. The message carries the full resource name of the
    // first missing id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
