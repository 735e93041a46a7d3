package org.ralderel.rainpaper.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ralderel.rainpaper.R;
import org.ralderel.rainpaper.utils.IOUtils;

public class AboutActivity extends AppCompatActivity {
    /**
     * Holds one author name as read from a dependency's "authors" array.
     */
    private static class DependencyAuthor {
        public String mName;
    }

    /**
     * License text loaded from an asset; mIsPlaintext decides whether it is shown verbatim or
     * parsed as HTML.
     */
    private static class DependencyLicense {
        String mContent;
        boolean mIsPlaintext;
    }

    /**
     * One entry of the "dependencies" array; its HTML helpers feed both the summary list and the
     * per-dependency dialog.
     */
    private static class Dependency {
        public String mName;
        String mUrl;
        DependencyLicense mLicense;
        List<DependencyAuthor> mAuthors;
        boolean mIsModified;

        public Dependency() {
            mAuthors = new ArrayList<>(1);
        }

        /**
         * Joins author names as prose: one author gives "by A", two give "by A and B", three give
         * "by A, B and C". An empty list yields just "by ".
         */
        String getAuthorsHtmlDescriptions() {
            StringBuilder builder = new StringBuilder();

            builder.append("by ");
            for(int k = 0; k < mAuthors.size(); ++k) {
                boolean last = (k == mAuthors.size() - 1);

                if (k > 0) {
                    if (last) {
                        builder.append(" and ");
                    } else {
                        builder.append(", ");
                    }
                }

                String name = mAuthors.get(k).mName;
                // Any name starting with the word "The" gets a lowercase first letter, so it reads
                // as "by the ..." in the middle of the sentence.
                if (name.startsWith("The ")) {
                    name = name.substring(0, 1).toLowerCase() + name.substring(1);
                }

                builder.append(name);
            }

            return builder.toString();
        }

        String getNameHtmlDescription() {
            // This anchor is the one link per dependency, and showThirdPartyDependencies pairs
            // links with dependencies by their position in the text.
            return "<b><a href=\"" + mUrl + "\">" + mName + "</a></b>";
        }

        String getHtmlDescription() {
            // Name link first, authors on the next line, and an italic note when the JSON marks
            // the dependency as modified.
            String description = getNameHtmlDescription() + "<br/>" + getAuthorsHtmlDescriptions();
            if (mIsModified) {
                description += " <i>(modified)</i>";
            }

            return description;
        }
    }

    /**
     * Falls back to the text "version unknown" when the package manager cannot find this app's own
     * package.
     */
    private String getVersionName() {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "version unknown";
        }

        return packageInfo.versionName;
    }

    private List<Dependency> readDependencies() {
        List<Dependency> dependencies = new ArrayList<>(16);
        // Expects a top-level object with a "dependencies" array; each entry needs name, url,
        // license.asset, license.plaintext and authors, while "modified" may be absent.
        String fileContents = IOUtils.readWholeTextFile(getResources(), R.raw.thirdparty);

        JsonObject contents = JsonParser.parseString(fileContents).getAsJsonObject();
        JsonArray deps = contents.get("dependencies").getAsJsonArray();

        for (JsonElement dependencyElement : deps) {
            JsonObject depObj = dependencyElement.getAsJsonObject();
            Dependency dep = new Dependency();
            dep.mName = depObj.get("name").getAsString();
            dep.mUrl = depObj.get("url").getAsString();

            JsonObject licenseObject = depObj.getAsJsonObject("license");
            dep.mLicense = new DependencyLicense();
            // Every license body is read here up front, although it is only shown when its
            // dependency is tapped.
            dep.mLicense.mContent = IOUtils.readWholeTextFile(getAssets(), licenseObject.get("asset").getAsString());
            dep.mLicense.mIsPlaintext = licenseObject.get("plaintext").getAsBoolean();

            JsonElement isModifiedEl = depObj.get("modified");
            // A missing "modified" key counts as false.
            dep.mIsModified = isModifiedEl != null && isModifiedEl.getAsBoolean();

            JsonArray authors = depObj.getAsJsonArray("authors");
            for (JsonElement authorElement : authors) {
                JsonObject authorObj = authorElement.getAsJsonObject();
                DependencyAuthor author = new DependencyAuthor();

                author.mName = authorObj.get("name").getAsString();
                dep.mAuthors.add(author);
            }

            dependencies.add(dep);
        }

        return dependencies;
    }

    /**
     * Builds a dialog for one dependency from the dependency layout, with link-clickable name,
     * author and license text.
     */
    private void showDependencyDialog(Dependency dep) {
        View dependencyView = getLayoutInflater().inflate(R.layout.dependency, null, false);

        TextView nameView = dependencyView.findViewById(R.id.name);
        nameView.setMovementMethod(LinkMovementMethod.getInstance());
        nameView.setText(Html.fromHtml(dep.getNameHtmlDescription()));

        TextView authorView = dependencyView.findViewById(R.id.author);
        authorView.setMovementMethod(LinkMovementMethod.getInstance());
        authorView.setText(Html.fromHtml(dep.getAuthorsHtmlDescriptions()));

        TextView licenseView = dependencyView.findViewById(R.id.license);
        licenseView.setMovementMethod(LinkMovementMethod.getInstance());

        boolean isPlaintext = dep.mLicense.mIsPlaintext;
        String content = dep.mLicense.mContent;
        // Plain-text licenses keep their line layout and scroll sideways instead of wrapping;
        // other licenses are parsed as HTML.
        if (isPlaintext) {
            licenseView.setText(content);
            licenseView.setHorizontallyScrolling(true);
        } else {
            licenseView.setText(Html.fromHtml(content));
        }

        new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog)
                .setView(dependencyView)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void showThirdPartyDependencies() {
        List<Dependency> dependencies = readDependencies();

        StringBuilder htmlBuilder = new StringBuilder();
        // A blank line goes between entries, none after the last.
        for(int k = 0; k < dependencies.size(); ++k) {
            htmlBuilder.append(dependencies.get(k).getHtmlDescription());
            if (k != dependencies.size() - 1) {
                htmlBuilder.append("<br/><br/>");
            }
        }

        // Html.fromHtml turns each anchor into a URLSpan; copying into a SpannableStringBuilder
        // lets those spans be replaced below.
        SpannableStringBuilder span = new SpannableStringBuilder(Html.fromHtml(htmlBuilder.toString()));
        // The HTML source is at least as long as the rendered text, so this range reaches the end
        // of the text.
        URLSpan[] spans = span.getSpans(0, htmlBuilder.length(), URLSpan.class);

        // Sorting by start position puts spans in text order, so the k-th span belongs to the k-th
        // dependency; the second link in the text opens the second dependency's dialog.
        Arrays.sort(spans, (lhs, rhs) -> span.getSpanStart(lhs) - span.getSpanStart(rhs));

        for(int k = 0; k < spans.length; ++k) {
            Dependency dep = dependencies.get(k);
            URLSpan urlSpan = spans[k];
            int start = span.getSpanStart(urlSpan);
            int end = span.getSpanEnd(urlSpan);
            int flags = span.getSpanFlags(urlSpan);

            // Takes over the URL span's range and flags, so a tap opens the dialog instead of
            // following the URL.
            ClickableSpan cSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    showDependencyDialog(dep);
                }
            };

            span.setSpan(cSpan, start, end, flags);
            span.removeSpan(urlSpan);
        }

        TextView view = findViewById(R.id.thirdparty);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(span);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enabled before the layout is inflated so vector drawables used as resources can load
        // through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The format string receives the app name and the version name, in that order.
        String buildText = String.format(getResources().getString(R.string.app_version_format),
                getResources().getString(R.string.app_name), getVersionName());

        TextView buildView = findViewById(R.id.build);
        buildView.setText(buildText);

        TextView copyrightView = findViewById(R.id.copyright_notice);
        copyrightView.setMovementMethod(LinkMovementMethod.getInstance());

        showThirdPartyDependencies();

        PreviewView preview = findViewById(R.id.preview);
        preview.setRendererFlags(1);
    }

    // GLSurfaceView needs the activity's pause and resume, and the preview's renderer follows the
    // settings only while resumed.
    @Override
    protected void onResume() {
        super.onResume();
        ((PreviewView) findViewById(R.id.preview)).onResume();
    }

    @Override
    protected void onPause() {
        ((PreviewView) findViewById(R.id.preview)).onPause();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up always leads to SettingsActivity through an explicit intent.
            NavUtils.navigateUpTo(this, new Intent(this, SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
