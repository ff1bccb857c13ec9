/*
 * Stores translated strings keyed by tag and then by language code, and picks one text per lookup.
 * Strings are registered either directly through addString or through chained builders
 * (FirstBuilderTag, then Languages or Strings, then SecundBuilderTag) whose add() writes into the
 * shared map; addTag and addString(tag, map) reject a tag that already exists. getString takes the
 * language from the forced value, or else the device locale, and falls back to the default
 * language given at construction when the tag lacks that language. TranslateLayout walks a view
 * tree and sets the text of TextViews whose ids were mapped to tags.
 */
package neu.campo.minado;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings("WeakerAccess")
public class NeoTranslate
{
    /**
     * Two-letter codes compared with Locale.getLanguage() output or the forced language; the store
     * itself accepts any string as a language key.
     */
    static final String ENGLISH             = "en";
    static final String PORTUGUESE          = "pt";
    static final String PORTUGUESE_BRAZILIAN= "br";
    static final String SPANISH             = "es";
    static final String PERSA               = "fa";

    /**
     * Maps tag to (language code to text). Inner maps passed to addString(tag, map) are stored by
     * reference, so later changes to them show up in lookups.
     */
    private final Map<String, Map<String, String>> stringsOfLanguages = new HashMap<>();
    private final String defaultLanguage;
    /**
     * When null or empty, getCurrentLanguage uses the device locale instead.
     */
    private String forcedLanguage = null;

    NeoTranslate(String language)
    {
        defaultLanguage = language;
    }

    /**
     * Registers a whole language map for a new tag; an existing tag throws
     * IllegalArgumentException and nothing is merged.
     */
    public void addString(String tag, Map<String, String> value)
    {
        if(stringsOfLanguages.containsKey(tag))
        {
            String erro = "Tag " + tag + " já existe";
            throw new IllegalArgumentException(erro);
        }
        stringsOfLanguages.put(tag, value);
    }

    /**
     * Looks up the current language and falls back to defaultLanguage when the tag has no entry
     * for it. Example: no forced language, device locale "fr", the tag has only "en", default is
     * "en": the "en" text is returned. An unknown tag throws NullPointerException, and so does a
     * missing default entry, via the two-argument overload.
     */
    public String getString(String tag)
    {
        if(!stringsOfLanguages.containsKey(tag))
        {
            String erro = "Nenhuma string foi definida para a tag " + tag;
            throw new NullPointerException(erro);
        }
        // The tag is known here; requireNonNull guards against a tag that was registered with a
        // null map.
        if(Objects.requireNonNull(stringsOfLanguages.get(tag)).containsKey(getCurrentLanguage()))
        {
            return getString(tag, getCurrentLanguage());
        }
        else
        {
            return getString(tag, defaultLanguage);
        }
    }

    /**
     * Exact lookup with no fallback; throws NullPointerException if the tag is unknown
     * (requireNonNull on the absent map) or the language has no text.
     */
    public String getString(String tag, String language)
    {
        Map<String, String> map = stringsOfLanguages.get(tag);
        String value;
        if((value = Objects.requireNonNull(map).get(language)) == null)
        {
            String erro = "Não foi definido uma string no idioma " + language + " para a tag " + tag;
            throw new NullPointerException(erro);
        }
        return value;
    }

    /**
     * Overrides the device language until it is set back to null or an empty string.
     */
    public void setForcedLanguage(String currentLanguage) {
        forcedLanguage = currentLanguage;
    }

    public String getForcedLanguage() {
        return forcedLanguage;
    }

    public String getCurrentLanguage()
    {
       if(forcedLanguage == null || forcedLanguage.isEmpty())
       {
           return getDeviceLanguage();
       }
       return forcedLanguage;
    }

    /**
     * Only the language part of the JVM default locale, e.g. "pt" for a pt_BR locale.
     */
    public String getDeviceLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Adds one language's text. A new tag gets a fresh map; an existing tag's map is extended, and
     * a language already set for that tag throws.
     */
    public void addString(String tag, String language, String string)
    {
        if(stringsOfLanguages.containsKey(tag))
        {
            Map<String, String> mapTagString = stringsOfLanguages.get(tag);
            assert mapTagString != null;
            if(mapTagString.containsKey(language))
            {
                String erro = "Idioma "+language+" já foi definido para tag "+tag;
                throw new IllegalArgumentException(erro);
            }
            else
            {
                mapTagString.put(language, string);
                stringsOfLanguages.put(tag, mapTagString);
            }
        }
        else
        {
            Map<String, String> mapStringLanguage = new HashMap<>();
            mapStringLanguage.put(language, string);
            stringsOfLanguages.put(tag, mapStringLanguage);
        }

    }

    /**
     * Starts fluent registration. The tag is checked here, but nothing is stored until add() is
     * called on a later builder.
     */
    public FirstBuilderTag addTag(String tag)
    {
        if(stringsOfLanguages.containsKey(tag))
        {
            String erro = "Tag " + tag + " já existe";
            throw new IllegalArgumentException(erro);
        }
        return new FirstBuilderTag(tag);
    }

    /**
     * Each call returns a new TranslateLayout with its own id-to-tag mappings.
     */
    public TranslateLayout translateLayout(View view)
    {
        return new TranslateLayout(view);
    }

    /**
     * Collects language/text pairs in its own map. addLanguages and addStrings pass that same map
     * on, so pairs added here and array pairs added later end up under one tag.
     */
    public class FirstBuilderTag
    {
        private final String tag;
        private final Map<String, String> stringsMap = new HashMap<>();

        FirstBuilderTag(String tag)
        {
            this.tag = tag;
        }

        public FirstBuilderTag addString(String language, String string)
        {
            if(stringsMap.containsKey(language))
            {
                String erro = "Você está adicionando o idioma " + language + " mais de uma vez" +
                        " na tag "+tag;
                throw new IllegalArgumentException(erro);
            }
            stringsMap.put(language, string);
            return this;
        }

        public Languages addLanguages(String ... languages)
        {
            return new Languages(languages, tag, stringsMap);
        }

        public Strings addStrings(String ... strings)
        {
            return new Strings(strings, tag, stringsMap);
        }

        /**
         * Stores the collected map under the tag; throws if the map is empty, or if the tag was
         * registered after addTag was called.
         */
        public void add()
        {
            if(stringsMap.size() <= 0)
            {
                throw new IllegalArgumentException("Adicione alguma string antes de chamar o método add()");
            }
            NeoTranslate.this.addString(tag, stringsMap);
        }
    }

    /**
     * Holds the language array until the matching strings arrive; Strings is the same step with
     * the arrays given in the opposite order.
     */
    public class Languages
    {
        private final String[] languages;
        private final String tag;
        private final Map<String, String> stringsMap;

        Languages(String[] languages, String tag, Map<String, String> stringsMap)
        {
            this.languages = languages;
            this.tag = tag;
            this.stringsMap = stringsMap;
        }

        public SecundBuilderTag addStrings(String ... strings)
        {
            return new SecundBuilderTag(strings, languages, tag, stringsMap);
        }
    }

    public class Strings
    {
        private final String[] strings;
        private final String tag;
        private final Map<String, String> stringsMap;

        Strings(String[] strings, String tag, Map<String, String> stringsMap)
        {
            this.strings = strings;
            this.tag = tag;
            this.stringsMap = stringsMap;
        }

        public SecundBuilderTag addLanguages(String ...languages)
        {
            return new SecundBuilderTag(strings, languages, tag, stringsMap);
        }
    }

    /**
     * Final builder step that pairs strings[i] with languages[i].
     */
    public class SecundBuilderTag
    {
        private final String[] strings;
        private final String[] languages;
        private final String tag;
        private final Map<String, String> stringsMap;

        SecundBuilderTag(String[] strings, String[] languages, String tag,
                         Map<String, String> stringsMap)
        {
            // Position pairs the values: languages {"en","pt"} with strings {"Yes","Sim"} gives en
            // to Yes and pt to Sim. Any length mismatch throws here, before add().
            if(strings.length != languages.length)
            {
                String erro = "Impossivel associar as strings a seus respectivos idiomas " +
                        "quando os mesmos divergem em quantidade";
                throw new IllegalArgumentException(erro);
            }
            this.tag = tag;
            this.strings = strings;
            this.languages = languages;
            this.stringsMap = stringsMap;
        }

        public void add()
        {
            // Fails only when both the arrays and the map filled by FirstBuilderTag.addString are
            // empty.
            if(strings.length == 0 && stringsMap.size() == 0)
            {
                throw new IllegalArgumentException("Adicione alguma string antes de chamar o método add()");
            }
            // Registers the tag with the builder's map first, throwing if the tag exists. Then
            // each array pair goes into that map through the per-language addString, which throws
            // on a language already set through FirstBuilderTag.addString.
            addString(tag, stringsMap);
            for(int i = 0; i < languages.length; i++)
            {
                addString(tag, languages[i], strings[i]);
            }
        }
    }

    /**
     * Translates TextViews by id: the ids registered with addId are checked as a traversal reaches
     * each TextView.
     */
    public class TranslateLayout
    {
        private final Map<Integer, String> idsMap = new HashMap<>();
        private View viewInitial;

        public TranslateLayout(View view)
        {
            viewInitial = view;
        }

        /**
         * Each view id maps to exactly one tag; reusing an id throws NullPointerException. Returns
         * this for chaining.
         */
        public TranslateLayout addId(int idView, String tag)
        {
            if(idsMap.containsKey(idView))
            {
                String erro = "Você não pode associar um id a mais de uma tag";
                throw new NullPointerException(erro);
            }
            else
            {
                idsMap.put(idView, tag);
            }
            return this;
        }

        /**
         * Climbs to the topmost View ancestor first, so views outside the given view's own subtree
         * are translated too.
         */
        public void translateAllLayout()
        {
            searchToTranslateEngine(findViewRoot(viewInitial));
        }

        /**
         * Covers only the given view and its descendants.
         */
        public void translateChildren()
        {
            searchToTranslateEngine(viewInitial);
        }

        private View findViewRoot(View view)
        {
            View viewParent = view;
            // Stops when the parent is null or is a ViewParent that is not a View.
            while(viewParent.getParent() != null && viewParent.getParent() instanceof View)
            {
                viewParent = (View) viewParent.getParent();
            }
            return viewParent;
        }

        /**
         * Depth-first walk. ViewGroups are only recursed into and never translated themselves;
         * TextView subclasses such as Button match the instanceof check.
         */
        private void searchToTranslateEngine(View view)
        {
            if(view instanceof ViewGroup)
            {
                ViewGroup root = (ViewGroup) view;
                for(int i = 0; i < root.getChildCount(); i++)
                {
                    searchToTranslateEngine(root.getChildAt(i));
                }
            }
            else if(view instanceof TextView)
            {
                TextView textView = (TextView) view;
                if(idsMap.containsKey(textView.getId()))
                {
                    translateTextView(textView);
                }
            }
        }

        private void translateTextView(TextView textView)
        {
            String tag = idsMap.get(textView.getId());
            // Uses the outer getString, so the current-to-default language fallback applies and a
            // tag with no strings throws.
            textView.setText(getString(tag));
        }

    }

    /**
     * setDefaultLanguage must be called before create(); the setter returns nothing, so it cannot
     * be chained.
     */
    public static class Builder
    {
        private String defaultLanguage = null;

        public void setDefaultLanguage(String defaultLanguage) {
            this.defaultLanguage = defaultLanguage;
        }

        public NeoTranslate create()
        {
            // Only null is rejected; an empty string is accepted as the default language.
            if(defaultLanguage == null)
            {
                throw new NullPointerException("Você precisa definir um idioma padrão para " +
                        "instanciar SetupTranslate");
            }
            return new NeoTranslate(defaultLanguage);
        }
    }
}
