/*
 * Builds Lucene token streams that split text into words according to a language and a set of
 * options. A caller fills an Options object, then asks either for a splitter over raw text or for
 * a filter chain over an existing token stream. Chinese and Japanese go to a CJK analyzer, either
 * a supplied one or a built-in one made per stream. Raw text in any other language is only split
 * on whitespace, while an existing stream gets a chain of splitting, case, stop-word and optional
 * stemming filters. To hand an existing stream to an analyzer that needs a Reader, its tokens are
 * replayed as space-separated characters, and a wrapping filter forwards end, reset and close to
 * the original stream.
 */
package com.ibm.team.fulltext.common.internal.analysis;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.ja.JapaneseAnalyzer;
import org.apache.lucene.analysis.ja.JapaneseTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.tartarus.snowball.SnowballProgram;
import org.tartarus.snowball.ext.EnglishStemmer;
import org.tartarus.snowball.ext.FrenchStemmer;
import org.tartarus.snowball.ext.German2Stemmer;
import org.tartarus.snowball.ext.HungarianStemmer;
import org.tartarus.snowball.ext.PortugueseStemmer;
import org.tartarus.snowball.ext.RussianStemmer;
import org.tartarus.snowball.ext.SpanishStemmer;
import org.tartarus.snowball.ext.TurkishStemmer;

public class WordSpliter {
    
    /**
     * OFF leaves stop-filtered tokens unstemmed, LEGACY applies the legacy Porter filter whatever
     * the language, and ON picks a Snowball stemmer by language, falling back to no stemming.
     */
    public static enum Stemmer {
        ON,
        OFF,
        LEGACY;
    }
    
    /**
     * Only CHINESE and JAPANESE change how text is split; the other values matter only when
     * choosing a stemmer, and KOREAN, POLISH and UNKNOWN get none.
     */
    public static enum Language {
        CHINESE,
        ENGLISH,
        FRENCH,
        GERMAN,
        HUNGARIAN,
        JAPANESE,
        KOREAN,
        POLISH,
        PORTUGUESE,
        RUSSIAN,
        SPANISH,
        TURKISH,
        UNKNOWN;
    }
    
    /**
     * Mutable settings that the static factory methods read directly; the defaults are no
     * stemming, not query mode, UNKNOWN language and no CJK analyzer.
     */
    public static class Options {
        boolean wildcardAware;
        boolean  useCamelCase;
        boolean expandCamelCaseTokens;
        Stemmer useLanguageStemmer = Stemmer.OFF;
        boolean isQueryAnalyser = false;
        Language language = Language.UNKNOWN;
        /**
         * When non-null, it replaces the built-in Chinese and Japanese analyzers in both factory
         * methods.
         */
        private Analyzer cjkAnalyzer;
        
        public void setWildcardAware(boolean wildcardAware) {
            this.wildcardAware = wildcardAware;
        }
        public void setUseCamelCase(boolean useCamelCase) {
            this.useCamelCase = useCamelCase;
        }
        public void setExpandCamelCaseTokens(boolean expandCamelCaseTokens) {
            this.expandCamelCaseTokens = expandCamelCaseTokens;
        }
        public void setUseLanguageStemmer(Stemmer useLanguageStemmer) {
            this.useLanguageStemmer = useLanguageStemmer;
        }
        public void setLanguage(Language language) {
            this.language = language;
        }
        /**
         * The code goes through languageFrom, so an unmapped code, or a full tag such as "en-US",
         * becomes UNKNOWN.
         */
        public void setLanguage(String language) {
            this.language = languageFrom(language);
        }
        public void setCJKAnalyzer(Analyzer cjkAnalyzer) {
            this.cjkAnalyzer = cjkAnalyzer;
        }
        public void setIsQueryAnalyser(boolean isQueryAnalyser) {
            this.isQueryAnalyser = isQueryAnalyser;
        }
    }
    
    /**
     * Keyed by lower-case two-letter codes; the Locale constants give the same kind of codes as
     * the literal entries.
     */
    private static Map<String, Language> Languages = new HashMap<String, Language>();
    
    // maps language codes to the supported languages
    static {
        Languages.put(Locale.CHINESE.getLanguage(), Language.CHINESE);
        Languages.put(Locale.ENGLISH.getLanguage(), Language.ENGLISH);
        Languages.put(Locale.FRENCH.getLanguage(), Language.FRENCH);
        Languages.put(Locale.GERMAN.getLanguage(), Language.GERMAN);
        Languages.put("hu", Language.HUNGARIAN);
        Languages.put(Locale.JAPANESE.getLanguage(), Language.JAPANESE);
        Languages.put(Locale.KOREAN.getLanguage(), Language.KOREAN);
        Languages.put("pl", Language.POLISH);
        Languages.put("pt", Language.PORTUGUESE);
        Languages.put("ru", Language.RUSSIAN);
        Languages.put("es", Language.SPANISH);
        Languages.put("tr", Language.TURKISH);
    }
    
    /**
     * The lookup is exact and case-sensitive, so "EN" or null yields UNKNOWN, and callers never
     * receive a null language.
     */
    public static Language languageFrom(String language) {
        Language result = Languages.get(language);
        if (result == null) return Language.UNKNOWN;
        return result;
    }
    
    /**
     * Starts from raw text: Chinese and Japanese use a CJK analyzer, and every other language is
     * only split on whitespace, without any of the filters that defaultTokenizer adds.
     */
    public static TokenStream newSimpleWordSpliter(Reader reader, Options options) {
        switch (options.language) {
        case CHINESE:
            if (options.cjkAnalyzer != null) {
                return jfsCJKTokenizer(reader, options.cjkAnalyzer);
            }
            return chineseTokenizer(reader);
        case JAPANESE:
            if (options.cjkAnalyzer != null) {
                return jfsCJKTokenizer(reader, options.cjkAnalyzer);
            }
            return japaneseTokenizer(reader);
        }
        Analyzer analyzer = new WhitespaceAnalyzer();
        return analyzer.tokenStream(null, reader);
    }
    
    /**
     * Refines an already tokenized stream; for CJK languages the tokens are read back as
     * characters through TokenStreamReader so that the analyzer can segment them again.
     */
    public static TokenStream newWordSpliter(TokenStream input, Options options) {
        
        switch(options.language) {
        case CHINESE:
            if (options.cjkAnalyzer != null) {
                return jfsCJKTokenizer(input, options.cjkAnalyzer);
            }
            return chineseTokenizer(input);
        case JAPANESE:
            if (options.cjkAnalyzer != null) {
                return jfsCJKTokenizer(input, options.cjkAnalyzer);
            }
            return japaneseTokenizer(input);
        }
        
        //Unknown or not specifically dealt with language, use defaultTokenizer
        return defaultTokenizer(input, options);
        
    }
    
    /**
     * Null is passed as the analyzer so that the caller's analyzer is not closed, but the reader
     * is still passed so that end, reset and close reach the original input.
     */
    private static TokenStream jfsCJKTokenizer(TokenStream input, Analyzer cjkAnalyzer) {
        TokenStreamReader reader = new TokenStreamReader(input);
        return new TokenStreamReaderFilter(jfsCJKTokenizer(reader, cjkAnalyzer), null, reader);
    }
    
    /**
     * The analyzer's stream is returned unwrapped, so closing it leaves the supplied analyzer
     * open.
     */
    private static TokenStream jfsCJKTokenizer(Reader reader, Analyzer cjkAnalyzer) {
        return cjkAnalyzer.tokenStream(null, reader);
    }
    
    /**
     * Camel-case splitting runs before LowerCaseFilter because lower-casing first would erase the
     * case changes it splits on, and stop words are removed from lower-cased, unstemmed tokens
     * before any stemming.
     */
    public static TokenStream defaultTokenizer(TokenStream input, Options options) {
        TokenStream whiteSpaceFilter = new WhiteSpaceSplitFilter(input);
        
        TokenStream splitFilter = new NonAlphaNumSplitFilter(whiteSpaceFilter, options.wildcardAware);
        
        MultiCharacterFilter multiCharacterFilter = new MultiCharacterFilter(splitFilter, options.isQueryAnalyser);
        
        TokenStream filter = multiCharacterFilter;
        
        if (options.useCamelCase) {
            filter = new CamelCaseFilter(multiCharacterFilter, options.expandCamelCaseTokens);
        }
        
        LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(filter);
        
        StopFilter stopFilter = new StopFilter(lowerCaseFilter);
        
        // For example, GERMAN with ON puts a German2Stemmer over the stop filter, while KOREAN
        // with ON finds no stemmer and gets the stop filter back unchanged.
        switch(options.useLanguageStemmer) {
        case OFF:
            return stopFilter;
            
        case LEGACY:
            return new LegacyPorterStemFilter(stopFilter);
            
        case ON:
            SnowballProgram stemmer = null;
            
            switch(options.language) {
            case ENGLISH:
                stemmer = new EnglishStemmer();
                break;
            case FRENCH:
                stemmer = new FrenchStemmer();
                break;
            case GERMAN:
                stemmer = new German2Stemmer();
                break;
            case HUNGARIAN:
                stemmer = new HungarianStemmer();
                break;
            case PORTUGUESE:
                stemmer = new PortugueseStemmer();
                break;
            case RUSSIAN:
                stemmer = new RussianStemmer();
                break;
            case SPANISH:
                stemmer = new SpanishStemmer();
                break;
            case TURKISH:
                stemmer = new TurkishStemmer();
                break;
            default:
                break;
            }
            
            if (stemmer == null) { return stopFilter; }
            
            return new PorterStemFilter(stopFilter, stemmer);
            
            default:
                return stopFilter;
        }
        
        
    }

    private static TokenStream japaneseTokenizer(TokenStream input) {
        TokenStreamReader tokenStreamReader = new TokenStreamReader(input);
        return japaneseTokenizer(tokenStreamReader);
    }
    
    /**
     * The analyzer is built with no user dictionary, in SEARCH mode, with the default stop set and
     * an empty stop-tag set; a new one is made per stream, and the wrapping filter owns it and
     * closes it.
     */
    private static TokenStream japaneseTokenizer(Reader reader) {
        
        Analyzer analyzer = new JapaneseAnalyzer(null, JapaneseTokenizer.Mode.SEARCH, JapaneseAnalyzer.getDefaultStopSet(), Collections.EMPTY_SET) ;
        
        TokenStream stream = analyzer.tokenStream(null, reader);
        return new TokenStreamReaderFilter(stream, analyzer, reader);
    }
    
    private static TokenStream chineseTokenizer(TokenStream input) {
        TokenStreamReader tokenStreamReader = new TokenStreamReader(input);
        return chineseTokenizer(tokenStreamReader);
    }
    
    /**
     * A new SmartChineseAnalyzer is made for each stream and is owned by the
     * TokenStreamReaderFilter, which is then wrapped by ChineseTokenizerWorkaroundFilter.
     */
    private static TokenStream chineseTokenizer(Reader reader) {
        
        Analyzer analyzer = new SmartChineseAnalyzer();
        
        TokenStream stream = analyzer.tokenStream(null, reader);

        TokenStreamReaderFilter filter = new TokenStreamReaderFilter(stream, analyzer, reader);
        
        return new ChineseTokenizerWorkaroundFilter(filter);
    }
    
    //Class to turn a TokenStream in to a Reader, it will break off at the end of each token with a space and continue on the next token
    private static class TokenStreamReader extends Reader {
        
        TokenStream input;
        /**
         * -1 means no token is in progress; otherwise it is the index of the last character
         * returned from termAtt.
         */
        int tokenIndex = -1;
        /**
         * The shared attribute is overwritten in place by incrementToken, so each token must be
         * fully read out before the stream advances.
         */
        CharTermAttribute termAtt;
        
        public TokenStreamReader(TokenStream input) {
            this.input = input;
            termAtt = input.getAttribute(CharTermAttribute.class);
        }
        
        @Override
        public int read() throws IOException {
            return nextChar();
        }

        /**
         * Fills at most len characters and returns how many were read, stopping early at the end
         * of the stream; -1 comes back only when nothing was read, and len 0 returns 0.
         */
        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            int read = 0;
            for (int i = off, end = off + len; i < end; i++) {
                int c = nextChar();
                if (c != -1) {
                    cbuf[i] = (char)c;
                    read++;
                } else {                
                    if (read == 0) {
                        return -1;
                    } else {
                        break;
                    }
                }
            }
            return read;
        }
        
        /**
         * Traced with tokens "ab" and "c", successive calls return 'a', 'b', ' ', 'c', ' ' and
         * then -1, so every token, the last one included, is followed by a single space.
         */
        private int nextChar() throws IOException {
            if (tokenIndex == -1) {
                if (!input.incrementToken()) { 
                    return -1;
                }    
            } else if (tokenIndex == termAtt.length() - 1) {
                //reached end of current token
                //return a space and move to next token
                tokenIndex = -1;
                return ' ';
            }
            return termAtt.charAt(++tokenIndex);            
        }

        @Override
        public void close() throws IOException {
            // Closing the reader closes the token stream it reads from.
            input.close();
        }
        
        public TokenStream getInput() { return input; }
        
    }
    
    /**
     * Passes tokens through unchanged and forwards lifecycle calls to the stream behind a
     * TokenStreamReader, which the analyzer sees only as a Reader.
     */
    private static class TokenStreamReaderFilter extends TokenFilter {

        
        private final Analyzer analyzer;
        private final Reader reader;
        

        protected TokenStreamReaderFilter(TokenStream stream, Analyzer analyzer, Reader reader) {
            super(stream);
            this.analyzer = analyzer;
            this.reader = reader;
        }

        @Override
        public boolean incrementToken() throws IOException {
            return input.incrementToken();
        }
        
        @Override
        public void end() throws IOException {
            // Ends the analyzer's stream first, then the original input behind the reader.
            input.end();
            if (reader instanceof TokenStreamReader) {
                ((TokenStreamReader)reader).getInput().end();
            }
        }
        
        @Override
        public void close() throws IOException {
            input.close();
            // The analyzer is created per stream by the built-in CJK helpers, so this filter owns
            // it and releases it here. A supplied CJK analyzer is passed as null and left to the
            // caller.
            if (analyzer != null) {
                analyzer.close();
            }
            // The original stream is reached through getInput because the reader field is typed
            // only as a Reader.
            if (reader instanceof TokenStreamReader) {
                ((TokenStreamReader)reader).getInput().close();
            }
        }
        
        @Override
        public void reset() throws IOException {
            // Both streams must be reset before any tokens are pulled, because the analyzer pulls
            // its characters from the original input through the reader.
            input.reset();
            if (reader instanceof TokenStreamReader) {
                ((TokenStreamReader)reader).getInput().reset();
            }
        }
    }
    
}
