/*
 * Shows a dialog that lists the installed apps among the given package names, each with its label
 * and icon. It reports the tapped package, or a cancellation, to a listener. The constructor
 * stores its arguments and calls buildDialog. buildDialog resolves each package through the
 * PackageManager, builds three parallel lists (labels, icons and installed names), and wires up a
 * list adapter, a Cancel button and a dismiss listener. The item click, the button handler and the
 * dismiss listener share a dismissed flag, so the listener hears about a given close at most once.
 */
package com.welnotix.twid.chooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotix.twid.core.R;
import com.welnotix.twid.ui.DialogHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppChooserDialog extends AlertDialog {
    private static final Logger LOG = LoggerFactory.getLogger(AppChooserDialog.class);

    /**
     * Adapter over two parallel lists: the label and icon at one index describe one app, and the
     * list position doubles as the item id.
     */
    private final static class AppListAdapter extends BaseAdapter {

        final static class AppViewHolder {

            ImageView iconView;
            TextView labelView;

        }

        /**
         * Index of the tapped row, written by the dialog's item-click handler; it stays
         * INVALID_POSITION (negative) until a row is tapped.
         */
        int selectedPosition = ListView.INVALID_POSITION;

        private final List<Drawable> icons;
        private final List<String> labels;

        private final int itemLayout;

        private Context context;

        public AppListAdapter(Context context, List<Drawable> icons, List<String> labels, int itemLayout) {
            // The lists must be the same length because getView reads both at the same position,
            // so a mismatch is rejected here instead of failing later with an index error.
            if (icons.size() != labels.size()) {
                throw new IllegalArgumentException("icon and text list size do not match");
            }
            this.context = context;
            this.icons = icons;
            this.labels = labels;
            this.itemLayout = itemLayout;
        }

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public Object getItem(int position) {
            // A position out of range yields null rather than throwing.
            if (position < 0 || position >= labels.size()) {
                return null;
            }
            return labels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppViewHolder holder;

            // A new row is inflated once, its icon and text views are looked up, and the holder is
            // cached in the view's tag, so a recycled row skips the lookup. The item layout must
            // contain views with the ids android.R.id.icon and android.R.id.text1, or the holder
            // fields stay null and binding fails.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(itemLayout, parent, false);
                holder = new AppViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(android.R.id.icon);
                holder.labelView = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (AppViewHolder) convertView.getTag();
            }

            holder.iconView.setImageDrawable(icons.get(position));
            holder.labelView.setText(labels.get(position));

            return convertView;
        }

    }

    public interface AppChooserListener {
        void onPackageSelected(String packageName);

        void onCancel();
    }

    /**
     * Receives the outcome; when it is null the dialog still closes but no callback runs.
     */
    public AppChooserListener listener;

    private int titleRes;
    private int messageRes;

    private ListView listView;
    private AppListAdapter adapter;

    /**
     * Set before each deliberate dismiss() so the dismiss listener can tell a close handled here
     * from a back-key or framework close.
     */
    private boolean dismissed;
    private int itemLayout;

    /**
     * Holds the requested names until buildDialog replaces them with only the installed ones, so
     * its indices match the adapter rows.
     */
    private List<String> packageNames;

    public AppChooserDialog(Context context, List<String> packageNames, int titleRes, int messageRes) {
        this(context, packageNames, titleRes, messageRes, R.layout.twid_list_item_app_selectable);
    }

    private AppChooserDialog(Context context, List<String> packageNames, int titleRes, int messageRes, int itemLayout) {
        super(context);

        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.itemLayout = itemLayout;
        this.packageNames = packageNames;

        buildDialog();
    }

    private void buildDialog() {
        // Touches outside the dialog do not close it.
        setCanceledOnTouchOutside(false);

        setTitle(titleRes);

        OnClickListener buttonListener = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dismissed) {
                    // already dismissed. nothing to do
                    return;
                }

                // The item-click handler sets this and marks the dialog dismissed in the same
                // step, so a button press that gets this far finds no selection.
                int position = adapter.selectedPosition;

                // With no selection, Cancel returns here; the AlertDialog framework then dismisses
                // the dialog after the button click, and the dismiss listener reports onCancel
                // because dismissed is still false.
                if (position < 0) {
                    // nothing chosen yet: show error in alert dialog
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The dialog's own title and message resources are reused as the alert's
                        // title and text.
                        DialogHelper.showAlert(getContext(), titleRes, messageRes);
                    }
                    return;
                }

                dismissed = true;
                dismiss();

                if (listener != null) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            listener.onCancel();
                            break;
                    }
                }
            }
        };

        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.twid_btn_cancel), buttonListener);

        // Catches closes not started by this class, such as the back key or the framework's
        // dismiss after a button press, and reports them as a cancel.
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!dismissed) {
                    dismissed = true;
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            }
        });

        // build dialog
        List<Drawable> icons = new ArrayList<Drawable>();
        List<String> labels = new ArrayList<String>();

        final PackageManager pm = getContext().getPackageManager();
        final List<String> installedPackages = new ArrayList<String>();

        // Example: for names ["a", "b", "c"] where only "a" and "c" resolve, labels, icons and
        // installedPackages each get two entries in the same order, so row 1 maps to "c".
        for (String packageName : packageNames) {
            try {
                PackageInfo pkg = pm.getPackageInfo(packageName, 0);

                // make sure the resolved package is the one asked for
                if (pkg.packageName.equals(packageName)) {
                    LOG.debug("loadPackageInfo: found installed {}", packageName);

                    // Label, icon and name are appended together so the three lists stay
                    // index-aligned; a package that is not found, or that resolves to a different
                    // name, adds nothing.
                    labels.add(pkg.applicationInfo.loadLabel(pm).toString());
                    icons.add(loadAppIcon(getContext(), pkg));
                    installedPackages.add(packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // package not installed
            }
        }

        // reassign to be used later
        this.packageNames = installedPackages;

        // list view
        listView = (ListView) LayoutInflater.from(getContext()).inflate(R.layout.twid_dialog_custom_cert_chooser, null);
        // The root of the inflated layout is used directly as the ListView, so that layout's root
        // element must be a ListView or the cast fails.
        setView(listView);

        // adapter
        if (adapter == null) {
            adapter = new AppListAdapter(getContext(), icons, labels, itemLayout);
        }

        // put adapter to list view
        listView.setAdapter(adapter);

        // set selection
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A tap selects and closes in one step: dismissed is set first so the dismiss listener
            // does not also report a cancel, then the name at the same index in the filtered
            // package list is passed on.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // save selected
                adapter.selectedPosition = position;

                dismissed = true;
                dismiss();

                if (listener != null) {
                    listener.onPackageSelected(packageNames.get(position));
                }
            }
        });
    }

    /**
     * Prefers the app's icon at the highest density, taken from the package's own resources. It
     * falls back to the PackageManager icon when the platform is below API 15 or when that lookup
     * returns null.
     */
    private static Drawable loadAppIcon(Context context, PackageInfo pkg) {
        Drawable icon = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            try {
                // getPackageInfo resolved this package just before, so a failure to create its
                // context is treated as an impossible state and rethrown as an AssertionError.
                Context pkgContext = context.createPackageContext(pkg.packageName, Context.CONTEXT_IGNORE_SECURITY);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop on, the overload that takes a theme is used, with a null
                    // theme.
                    icon = pkgContext.getResources().getDrawableForDensity(pkg.applicationInfo.icon,
                            DisplayMetrics.DENSITY_XXXHIGH, null);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    icon = pkgContext.getResources().getDrawableForDensity(pkg.applicationInfo.icon,
                            DisplayMetrics.DENSITY_XXXHIGH);
                }
            } catch (PackageManager.NameNotFoundException e) {
                throw new AssertionError(e);
            }
        }

        if (icon == null) {
            icon = pkg.applicationInfo.loadIcon(context.getPackageManager());
        }

        return icon;
    }

}
