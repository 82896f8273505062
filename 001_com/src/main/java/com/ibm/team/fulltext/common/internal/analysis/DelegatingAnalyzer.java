/*
 * Lucene analyzer that picks a token stream by field name for the full text index. Tokenizer
 * extensions are read from the extension registry, and each declares regular expression patterns.
 * For content fields, every input line is tested against the patterns, and matching extension
 * tokenizers, taken from per-pattern pools, replace the line with their tokens. Lines that no
 * tokenizer handles pass through unchanged. The result then goes through WordSpliter, configured
 * with the indexing language, an optional per-thread language override, the CJK analyzer and the
 * stemmer choice.
 */
package com.ibm.team.fulltext.common.internal.analysis;

import com.ibm.team.fulltext.common.ILineTokenizer;
import com.ibm.team.fulltext.common.internal.index.IIndexingLanguage;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.ExtensionRegistryReaderListener;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Main analyzer for indexing data in RTC full text engine
 */
public final class DelegatingAnalyzer extends Analyzer implements ExtensionRegistryReaderListener<Object> {

    /**
     * Field name that selects the same content tokenization as "_content" but with wildcard
     * awareness turned on in WordSpliter.
     */
    public static final String CONTENT_WILDCARD_AWARE = "com.ibm.team.fulltext.service.internal.analysis.DelegatingAnalyzer.ContentWildcardAware"; //$NON-NLS-1$

    private static final String TOKENIZER_EXTENSION_POINT = "tokenizer"; //$NON-NLS-1$
    private static final String TOKENIZER_PATTERN = "pattern"; //$NON-NLS-1$
    private static final String PATTERN_VALUE = "value"; //$NON-NLS-1$

    /**
     * These maps are keyed by the pattern string: the declaring extension element, the lazily
     * built tokenizer pool and the compiled pattern. Concurrent maps let registry callbacks change
     * entries while token streams iterate them.
     */
    private final Map<String, IConfigurationElement> fTokenizers = new ConcurrentHashMap<String, IConfigurationElement>();
    private final Map<String, TokenizerPool> fResolvedTokenizersCache = new ConcurrentHashMap<String, TokenizerPool>();
    private final Map<String, Pattern> fPatternCache = new ConcurrentHashMap<String, Pattern>();
    private final Log fLog;

    private IIndexingLanguage indexingLanguage;
    private Analyzer cjkAnalyzer = null;

    /**
     * Thread-local, so setOverridenLanguage affects only token streams created later on the same
     * thread. The override applies only to the standard content tokenizer, not to tags or meta
     * fields.
     */
    private ThreadLocal<WordSpliter.Language> overridenLanguage = new ThreadLocal<WordSpliter.Language>();

    /**
     * When true, this analyzer is used to analyze query text rather than text to index.
     */
    private boolean isQueryAnalyser = false;

    /**
     * Simplest constructor
     */
    public DelegatingAnalyzer() {
        this(false);
    }

    /**
     *
     * @param isQueryAnalyser
     *            true if the analyser only do the best to return a list of word.
     */
    public DelegatingAnalyzer(boolean isQueryAnalyser) {
        this.isQueryAnalyser = isQueryAnalyser;
        this.fLog = LogFactory.getLog("com.ibm.team.fulltext.common"); //$NON-NLS-1$

        this.indexingLanguage = new IIndexingLanguage() {
            public String getLanguage() {
                return Locale.getDefault().getLanguage();
            }
        };

        // The listener is added before start() is called, so handleExtensionAdded fills the
        // pattern maps from the extensions the reader reports.
        ExtensionRegistryReader<Object> extensionReader = new ExtensionRegistryReader<Object>("com.ibm.team.fulltext.common", TOKENIZER_EXTENSION_POINT) {}; //$NON-NLS-1$
        extensionReader.addListener(this);
        extensionReader.start();
    }

    public void handleExtensionAdded(IConfigurationElement currentElement, Object addedExtension) throws Exception {
        IConfigurationElement[] patterns = currentElement.getChildren(TOKENIZER_PATTERN);
        for (IConfigurationElement pattern : patterns) {
            String patternValue = pattern.getAttribute(PATTERN_VALUE);
            // Each pattern child registers the same element under its own value. If two extensions
            // declare the same pattern string, the one added later replaces the earlier one.
            fTokenizers.put(patternValue, currentElement);
            fPatternCache.put(patternValue, Pattern.compile(patternValue));
        }
    }

    public void handleExtensionRemoved(IConfigurationElement currentElement, Object removedExtension) throws Exception {
        IConfigurationElement[] patterns = currentElement.getChildren(TOKENIZER_PATTERN);
        for (IConfigurationElement pattern : patterns) {
            String patternValue = pattern.getAttribute(PATTERN_VALUE);
            fTokenizers.remove(patternValue);
            fPatternCache.remove(patternValue);
        }
    }

    public void handleBundleStarted(String bundleSymbolicName, List<IConfigurationElement> currentElements, List<Object> removedExtensions) throws Exception {
    }

    public void handleBundleStopped(String bundleSymbolicName, List<IConfigurationElement> currentElements, List<Object> removedExtensions) throws Exception {
    }

    @Override
    public TokenStream tokenStream(String fieldName, Reader reader) {
        // "_name", "_content" and the wildcard-aware field share one pipeline that differs only in
        // the wildcard flag. Any field name not listed here throws UnsupportedOperationException.
        if ("_name".equals(fieldName)) { //$NON-NLS-1$
            return createStandardStreamTokenizer(reader, false);
        }
        if ("_tags".equals(fieldName)) { //$NON-NLS-1$
            return tokenizeTags(reader);
        }
        if ("_content".equals(fieldName)) { //$NON-NLS-1$
            return createStandardStreamTokenizer(reader, false);
        }
        if (CONTENT_WILDCARD_AWARE.equals(fieldName)) {
            return createStandardStreamTokenizer(reader, true);
        }
        if ("_meta".equals(fieldName)) { //$NON-NLS-1$
            return tokenizeMeta(reader);
        }
        throw new UnsupportedOperationException(NLS.bind(Messages.getString("DelegatingAnalyzer.ERROR_UNSUPPORTED_FIELD"), fieldName)); //$NON-NLS-1$
    }

    private TokenStream tokenizeTags(Reader reader) {
        SplitLinesTokenizer lineTokenizer = new SplitLinesTokenizer(reader);
        // Tags are split into words with stemming disabled and without the camel-case options used
        // for content.
        return WordSpliter.newWordSpliter(lineTokenizer, getOptions(false));
    }

    private TokenStream tokenizeMeta(Reader reader) {
        // Meta text goes to QuoteAnalyzer with stemming options, bypassing the pattern tokenizers.
        return new QuoteAnalyzer(getOptions(true)).tokenStream("_meta", reader); //$NON-NLS-1$
    }

    private TokenStream createStandardStreamTokenizer(Reader reader, boolean wildcardAware) {
        SplitLinesTokenizer lineTokenizer = new SplitLinesTokenizer(reader);
        //Tokenize with the regex first
        final Set<Map.Entry<String, Pattern>> patternEntries = fPatternCache.entrySet();
        SplitTokenFilter delegatingPatternTokenizer = new SplitTokenFilter(lineTokenizer) {

            @Override
            protected void splitToken(ArtifactAttribute lineToken) {
                String lineStr = lineToken.term();
                boolean hasMatchingTokenizer = false;

                for (Map.Entry<String, Pattern> patternEntry : patternEntries) {
                    try {
                        String patternValue = patternEntry.getKey();
                        Pattern pattern = patternEntry.getValue();

                        // expensive.
                        boolean isMatching = false;
                        try {
                            // find() accepts a match anywhere in the line, not only a whole-line
                            // match.
                            isMatching = pattern.matcher(lineStr).find();
                        } catch (StackOverflowError e) {
                            // stack overflow error could happen when the matcher find
                            // throw a regexpService error too for the moment.
                            isMatching = true;
                        }
                        if (isMatching) {
                            TokenizerPool tokenizerPool = fResolvedTokenizersCache.get(patternValue);
                            // A pool is built on the first line that matches its pattern and then
                            // reused for later lines and streams.
                            if (tokenizerPool == null) {
                                IConfigurationElement configElement = fTokenizers.get(patternValue);
                                tokenizerPool = new TokenizerPool(configElement);
                                fResolvedTokenizersCache.put(patternValue, tokenizerPool);
                            }
                            ILineTokenizer tokenizer = tokenizerPool.getTokenizer();
                            // If the pool yields no tokenizer, the line is not marked as handled.
                            // It can still pass through unchanged when no other pattern handles
                            // it.
                            if (tokenizer != null) {
                                try {
                                    tokenizer.tokenize(lineToken.toToken());
                                    Token t = null;
                                    while ((t = tokenizer.next()) != null) {
                                        addToQueue(t);
                                    }
                                    // A line matched by several patterns is tokenized by each of
                                    // them, and all their tokens are queued.
                                    hasMatchingTokenizer = true;
                                } finally {
                                    // The tokenizer goes back to its pool even if tokenize or next
                                    // throws.
                                    tokenizerPool.returnTokenizer(tokenizer);
                                }
                            }
                        }
                    } catch (CoreException e) {
                        fLog.error(Messages.getString("DelegatingAnalyzer.ERROR_LOADING_TOKENIZER"), e); //$NON-NLS-1$
                    } catch (IOException e) {
                        fLog.error(Messages.getString("DelegatingAnalyzer.ERROR_READING_TEXT_FROM_TOKENIZER"), e); //$NON-NLS-1$
                    }
                }

                // Without a successful tokenizer the whole line token is queued as is, so its text
                // still reaches the word splitter.
                if (!hasMatchingTokenizer) {
                    addToQueue(lineToken);
                }
            }

        };

        // Stemming options are taken first, then the thread's language override, wildcard flag,
        // camel-case splitting and expansion, and query mode are layered on top before words are
        // split.
        WordSpliter.Options options = getOptions(true);
        WordSpliter.Language overriden = overridenLanguage.get();
        if (overriden != null) {
            options.setLanguage(overriden);
        }

        options.setWildcardAware(wildcardAware);
        options.setUseCamelCase(true);
        options.setExpandCamelCaseTokens(true);
        options.setIsQueryAnalyser(isQueryAnalyser);
        TokenStream wordFilter = WordSpliter.newWordSpliter(delegatingPatternTokenizer, options);

        return wordFilter;
    }

    public void setIndexingLanguage(IIndexingLanguage language) {
        this.indexingLanguage = language;
    }

    public void setOverridenLanguage(String language) {
        // Passing null clears the override for the current thread, so its streams fall back to the
        // indexing language.
        this.overridenLanguage.set(language == null ? null : WordSpliter.languageFrom(language));
    }

    /**
     * {@link WordSpliter.Options} instance used for the text analysis.
     * 
     * @param stemming
     *            whether to stem resulting tokens.
     * @return {@link WordSpliter.Options} for this index
     */
    public WordSpliter.Options getOptions(boolean stemming) {
        // A new Options object is built on each call, so callers may change it without affecting
        // other streams. The language comes from indexingLanguage, which by default reports the
        // JVM default locale's language.
        WordSpliter.Options options = new WordSpliter.Options();
        options.setLanguage(this.indexingLanguage.getLanguage());
        options.setCJKAnalyzer(cjkAnalyzer);
        if (stemming) {
            // The stemmer is set only when stemming is requested. Tag tokenization asks for no
            // stemming and so does not get it.
            options.setUseLanguageStemmer(useLanguageStemmer);
        }
        return options;
    }

    public Analyzer getCJKAnalyzer() {
        return cjkAnalyzer;
    }

    public void setCJKAnalyzer(Analyzer cjkAnalyzer) {
        this.cjkAnalyzer = cjkAnalyzer;
    }

    /** When indexing, we can decide whether to used legacy, snowball or optimal stemmer's */
    private WordSpliter.Stemmer useLanguageStemmer = WordSpliter.Stemmer.LEGACY;

    /** Set the usage of snowball stemmers. */
    public void setUseLanguageStemmer(WordSpliter.Stemmer useLanguageStemmer) {
        this.useLanguageStemmer = useLanguageStemmer;
    }

    /** Get the usage of snowball stemmers. */
    public WordSpliter.Stemmer getUseLanguageStemmer() {
        return useLanguageStemmer;
    }
}
