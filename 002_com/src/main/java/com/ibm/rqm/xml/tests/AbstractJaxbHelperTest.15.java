package com.ibm.rqm.xml.tests;
import java.net.URLEncoder;
import java.util.List;
import org.apache.abdera.model.Entry;
import org.junit.Test;

public abstract class AbstractJaxbHelperTest<T> 
{
	/**
	 * When set to true, the category test runs even if the subclass reports no category or PUT
	 * support, so unsupported features fail instead of being skipped.
	 */
	protected static boolean FAIL_IF_NOT_IMPLEMENTED = false;
	/**
	 * @uml.property  name="baseUrlProj1"
	 */
	protected static String baseUrlProj1;
 

	/*-----------------------------------------------------------------------------------------*/
	/*-----------------------------------   FIELDS TEST   -------------------------------------*/
	/*-----------------------------------------------------------------------------------------*/
	@Test
	public void testCategoryFieldsFiltering()throws Exception
	{
		// && binds tighter than ||, so this reads (supportsCategories() && supportsPut()) ||
		// FAIL_IF_NOT_IMPLEMENTED; the flag alone is enough to run the body.
		if (supportsCategories() && supportsPut() ||
			FAIL_IF_NOT_IMPLEMENTED){
			//Create the category types and categories
			String cT1Url = createCategoryType(baseUrlProj1, getCategoryTypeScope(), "cT1");
			createCategory(baseUrlProj1, cT1Url, "cT1C1");
			createCategory(baseUrlProj1, cT1Url, "cT1C2");
			
			String cT2Url = createCategoryType(baseUrlProj1, getCategoryTypeScope(), "cT2");
			createCategory(baseUrlProj1, cT2Url, "cT2C1");
			createCategory(baseUrlProj1, cT2Url, "cT2C2");
			
			String cT3Url = createCategoryType(baseUrlProj1, getCategoryTypeScope(), "cT3");
			// Category type cT3 reuses the value names cT1C1 and cT2C1 from cT1 and cT2. A filter
			// on @value alone therefore also matches categories under cT3, while a filter that
			// pairs @term with @value does not.
			createCategory(baseUrlProj1, cT3Url, "cT1C1");
			createCategory(baseUrlProj1, cT3Url, "cT2C1");
			
			////Create specific resources and put them to the server.
			//cT1C1, cT2C2, cT2C1
			T cT1C1cT2C2cT2C1Resource = getUniqueFirstJaxbResource();
			addCategory(cT1C1cT2C2cT2C1Resource, "cT1", "cT1C1");
			addCategory(cT1C1cT2C2cT2C1Resource, "cT2", "cT2C2");
			// This resource's third category has the value cT2C1 under term cT3, not under cT2.
			// Clauses such as @term='cT2' and @value='cT2C1' should not be satisfied by this
			// category alone.
			addCategory(cT1C1cT2C2cT2C1Resource, "cT3", "cT2C1");
			// Every resource is fetched with getUniqueFirstJaxbResource(), so each PUT returns its
			// own URL. The assertions tell resources apart only by these URLs.
			String cT1C1cT2C2cT2C1ResourceUrl = putResource(getResourceUrl(baseUrlProj1), cT1C1cT2C2cT2C1Resource);

			//cT1C1, cT2C1
			T cT1C1cT2C1Resource = getUniqueFirstJaxbResource();
			addCategory(cT1C1cT2C1Resource, "cT1", "cT1C1");
			addCategory(cT1C1cT2C1Resource, "cT2", "cT2C1");
			String cT1C1cT2C1ResourceUrl = putResource(getResourceUrl(baseUrlProj1), cT1C1cT2C1Resource);

			//cT1C1
			T cT1C1Resource = getUniqueFirstJaxbResource();
			addCategory(cT1C1Resource, "cT1", "cT1C1");
			String cT1C1ResourceUrl = putResource(getResourceUrl(baseUrlProj1), cT1C1Resource);
			
			//cT1C2
			T cT1C2Resource = getUniqueFirstJaxbResource();
			addCategory(cT1C2Resource, "cT1", "cT1C2");
			String cT1C2ResourceUrl = putResource(getResourceUrl(baseUrlProj1), cT1C2Resource);
			
			//cT2C1
			T cT2C1Resource = getUniqueFirstJaxbResource();
			addCategory(cT2C1Resource, "cT2", "cT2C1");
			String cT2C1ResourceUrl = putResource(getResourceUrl(baseUrlProj1), cT2C1Resource);
			
			//cT2C2
			T cT2C2Resource = getUniqueFirstJaxbResource();
			addCategory(cT2C2Resource, "cT2", "cT2C2");
			String cT2C2ResourceUrl = putResource(getResourceUrl(baseUrlProj1), cT2C2Resource);
			
			//Without category(s)
			T resourceWithoutCategories = getUniqueFirstJaxbResource();
			// This resource has no categories. It is the control that any category predicate
			// should exclude, except where a test below expects it.
			String resourceUrl = putResource(getResourceUrl(baseUrlProj1), resourceWithoutCategories);
			
			//@term='cT1'
			List<Entry> feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT1']" + ")", "UTF-8"));
			// The boolean selects the assertion: true means each listed URL must be in the feed,
			// false means none may be. The two calls together cover all seven resources, except
			// where only one side is asserted.
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//@value='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@value='cT1C1']" + ")", "UTF-8"));
			// Filtering on @value alone still matches only resources that carry cT1C1 under cT1.
			// No resource was given cT1C1 under cT3.
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//@term='cT1' and @value='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT1' and @value='cT1C1']" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//@term!='cT1' and @value='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term!='cT1' and @value='cT1C1']" + ")", "UTF-8"));
			// No resource carries the value cT1C1 under a term other than cT1, so all seven
			// resources are expected to be absent.
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//@term='cT1' and @value!='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT1' and @value!='cT1C1']" + ")", "UTF-8"));
			// cT1C2 is the only value other than cT1C1 that any resource uses under term cT1.
			assertFeed(feedEntries, new String[]{cT1C2ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//@term='cT1' or @value='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT1' or @value='cT1C1']" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//@term!='cT1' or @value='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term!='cT1' or @value='cT1C1']" + ")", "UTF-8"));
			// Every resource except cT1C2 either has a category whose term is not cT1 or has the
			// cT1C1 value. The uncategorised resource is also expected here.
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C2ResourceUrl}, false);
			
			//@term='cT1' or @value!='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT1' or @value!='cT1C1']" + ")", "UTF-8"));
			// Only the presence side is asserted, and it lists all seven resources, the
			// uncategorised one included.
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl,  cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, true);
			
			//@term='cT1' or @value='cT1C1' or @term='cT2' or @value='cT2C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT1' or @value='cT1C1' or @term='cT2' or @value='cT2C1']" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{resourceUrl}, false);
		
			//(@term='cT1' or @value='cT1C1') or (@term='cT2' or @value='cT2C1')
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[(@term='cT1' or @value='cT1C1') or (@term='cT2' or @value='cT2C1')]" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{resourceUrl}, false);
			
			//@term='cT1' or @value='cT1C1' and @term='cT2' or @value='cT2C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT1' or @value='cT1C1' and @term='cT2' or @value='cT2C1']" + ")", "UTF-8"));
			// 'and' binds tighter than 'or', so this reads @term='cT1' or (@value='cT1C1' and
			// @term='cT2') or @value='cT2C1'. That selects the cT1 resources plus cT2C1, but not
			// cT2C2.
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT2C2ResourceUrl, resourceUrl}, false);
			
			//(@term='cT1' or @value='cT1C1') and (@term='cT2' or @value='cT2C1')
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[(@term='cT1' or @value='cT1C1') and (@term='cT2' or @value='cT2C1')]" + ")", "UTF-8"));
			// With explicit parentheses, both groups must hold. Only the two resources that carry
			// both a cT1 category and a cT2C1 value are expected.
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//@term='cT1' and @value='cT1C1' or @term='cT2' and @value='cT2C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT1' and @value='cT1C1' or @term='cT2' and @value='cT2C1']" + ")", "UTF-8"));
			// This reads (cT1 with cT1C1) or (cT2 with cT2C1), the same as the parenthesised form
			// below, so both queries expect the same four resources.
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C2ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//(@term='cT1' and @value='cT1C1') or (@term='cT2' and @value='cT2C1')
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[(@term='cT1' and @value='cT1C1') or (@term='cT2' and @value='cT2C1')]" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C2ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//@term='cT1' and @value='cT1C1' and @term='cT2' and @value='cT2C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT1' and @value='cT1C1' and @term='cT2' and @value='cT2C1']" + ")", "UTF-8"));
			// The four-way conjunction is expected to return only the resource with cT1C1 under
			// cT1 and cT2C1 under cT2. The resource whose cT2C1 value sits under cT3 is expected
			// to be absent.
			assertFeed(feedEntries, new String[]{cT1C1cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//(@term='cT1' and @value='cT1C1') and (@term='cT2' and @value='cT2C1')
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[(@term='cT1' and @value='cT1C1') and (@term='cT2' and @value='cT2C1')]" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			/*Reverse order*/
			
			//@term='cT2' or @value='cT2C1' or @term='cT1' or @value='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT2' or @value='cT2C1' or @term='cT1' or @value='cT1C1']" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{resourceUrl}, false);
		
			//(@term='cT2' or @value='cT2C1') or (@term='cT1' or @value='cT1C1')
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[(@term='cT2' or @value='cT2C1') or (@term='cT1' or @value='cT1C1')]" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{resourceUrl}, false);
			
			//@term='cT2' or @value='cT2C1' and @term='cT1' or @value='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT2' or @value='cT2C1' and @term='cT1' or @value='cT1C1']" + ")", "UTF-8"));
			// Reversed, precedence gives @term='cT2' or (@value='cT2C1' and @term='cT1') or
			// @value='cT1C1'. This now includes cT2C2 and excludes cT1C2, the mirror of the
			// forward query above.
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C2ResourceUrl, resourceUrl}, false);
			
			//(@term='cT2' or @value='cT2C1') and (@term='cT1' or @value='cT1C1')
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[(@term='cT2' or @value='cT2C1') and (@term='cT1' or @value='cT1C1')]" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//@term='cT2' and @value='cT2C1' or @term='cT1' and @value='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT2' and @value='cT2C1' or @term='cT1' and @value='cT1C1']" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C2ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//(@term='cT2' and @value='cT2C1') or (@term='cT1' and @value='cT1C1')
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[(@term='cT2' and @value='cT2C1') or (@term='cT1' and @value='cT1C1')]" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C2ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//@term='cT2' and @value='cT2C1' and @term='cT1' and @value='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT2' and @value='cT2C1' and @term='cT1' and @value='cT1C1']" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//(@term='cT2' and @value='cT2C1') and (@term='cT1' and @value='cT1C1')
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[(@term='cT2' and @value='cT2C1') and (@term='cT1' and @value='cT1C1')]" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
		}
	}

	
}
