/*
 * Builds, once per process, a summary bean for every shipped template and filters those beans by
 * photo count. The constructor reads the index asset, a JSON array of folder names. For each
 * folder it reads template.json through TemplateUtils.readTemplate, which also fills that class's
 * cache for later lookups. getInstance creates the single instance lazily from AppContextHolder's
 * context.
 */
package defaultpackage;

import android.content.Context;

import com.milavia.photo.template.bean.MagazineBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The templates the app ships: the folders that assets/magazine/index.json names, each under
 * assets/magazine.
 */
public class TemplateManager {

    private static TemplateManager instance;

    private final List<MagazineBean> beans = new ArrayList<>();

    private TemplateManager(Context context) {
        try {
            JSONArray folders = new JSONArray(TemplateUtils.readAsset(context, "magazine/index.json"));
            for (int i = 0; i < folders.length(); i++) {
                // The folder path relative to assets becomes the bean's package name, and
                // TemplateUtils prefixes it to every file it opens.
                String packageName = "magazine/" + folders.getString(i);
                JSONObject template = TemplateUtils.readTemplate(context, packageName);
                beans.add(new MagazineBean(packageName, template.getString("name"),
                        template.getJSONArray("pieces").length()));
            }
        } catch (JSONException e) {
            // A malformed index or template, or one lacking name or pieces, fails the whole load
            // rather than skipping that folder.
            throw new IllegalStateException(e);
        }
    }

    public static synchronized TemplateManager getInstance() {
        if (instance == null) {
            instance = new TemplateManager(AppContextHolder.getContext());
        }
        return instance;
    }

    /**
     * The templates that take count photos. Every caller passes false for the flag, which selects
     * nothing more here.
     */
    public List<MagazineBean> getBeansForCount(int count, boolean flag) {
        List<MagazineBean> result = new ArrayList<>();
        for (MagazineBean bean : beans) {
            if (bean.getPieceCount() == count) {
                result.add(bean);
            }
        }
        return result;
    }
}
