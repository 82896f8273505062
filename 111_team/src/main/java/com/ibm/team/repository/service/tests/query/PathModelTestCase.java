/*
 * Tests the query path model and the AST query builder for repository queries. Queries are built
 * from the TeamQueryModel, LogContributorQueryModel and ChangeEventQueryModel roots, and the
 * resulting AstQuery is checked for its root item type, target feature, select list and filter
 * node types. Path tests check how navigating a model yields IQueryPath objects and how equality
 * behaves between them. Parsing tests feed dotted strings, some with parenthesised class casts, to
 * Path.parsePath. Tests share only the static package constants and the print helper, which writes
 * output only when fShowDataFlag is set.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.queryast.BasicComparison;
import com.ibm.team.repository.common.internal.queryast.BinaryConditionalExpression;
import com.ibm.team.repository.common.internal.queryast.BinaryOp;
import com.ibm.team.repository.common.internal.queryast.Count;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.common.internal.queryast.FunctionType;
import com.ibm.team.repository.common.internal.queryast.InList;
import com.ibm.team.repository.common.internal.queryast.InputArg;
import com.ibm.team.repository.common.internal.queryast.IsNull;
import com.ibm.team.repository.common.internal.queryast.Like;
import com.ibm.team.repository.common.internal.queryast.ScalarFunction;
import com.ibm.team.repository.common.internal.queryast.SelectionElement;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel.ChangeEventQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IAggregateFunction;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IScalarFunction;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.internal.tests.TestsPackage;
import com.ibm.team.repository.internal.tests.query.BaseLogContributorQueryModel.LogContributorQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseTeamQueryModel.TeamQueryModel;
import com.ibm.team.repository.service.internal.query.sqlgen.Path;
import com.ibm.team.repository.tests.common.ITeam;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;

public class PathModelTestCase extends TestCase {
    
    /**
     * Package singletons are looked up once; assertions below compare target features against
     * their reference getters by identity.
     */
    private static final RepositoryPackage REPO_PKG = RepositoryPackage.eINSTANCE;
    private static final TestsPackage TESTS_PKG = TestsPackage.eINSTANCE;
    /**
     * The Team members reference, expected as the target feature whenever a query is rooted at
     * t.members().
     */
    private static final EReference MEMBERS = TESTS_PKG.getTeam_Members();
    
    /**
     * Left false so the suite runs silently; setting it true sends rendered paths and query text
     * to standard output.
     */
    private boolean fShowDataFlag = false;
    
    /**
     * Constructor for PathModelTestCase.
     */
    public PathModelTestCase() {
        super();
    }

    /**
     * Constructor for PathModelTestCase.
     */
    public PathModelTestCase(String name) {
        super(name);
    }

    public void testNestedQuery() throws Exception {
        TeamQueryModel teamQueryModel = TeamQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(teamQueryModel);
        // The compared name is reached through the many-valued members reference inside the
        // filter; the test only checks that building and rendering such a query does not throw.
        q.filter(q.newStringArg()._eq(teamQueryModel.members().name()));
        // TODO move me to a query model test?
        print(((AstQuery)q).toJavaString());
    }

    public void testGroupByDataQuery() throws Exception {
        TeamQueryModel teamQueryModel = TeamQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(teamQueryModel);
        // Pairs each team name with a count of member ids; grouping by the same name field yields
        // one row per team name.
        query.select(teamQueryModel.name(),
                query.count(teamQueryModel.members().itemId()));
        query.groupBy(teamQueryModel.name());
        // TODO move me to a query model test?
        print(((AstQuery)query).toJavaString());
    }
    
    public void testLikeQuery() throws Exception {
        LogContributorQueryModel contributorQueryModel = LogContributorQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(contributorQueryModel);
        // The pattern uses % as the wildcard, so this matches names that begin with Test.
        query.filter(contributorQueryModel.name()._like("Test%"));
        // TODO move me to a query model test?
        print(((AstQuery)query).toJavaString());
    }
    
    public void testReferenceQuery() throws Exception {
        LogContributorQueryModel contributorQueryModel = LogContributorQueryModel.ROOT;
        // A reference path is passed where a root model would normally go; only construction and
        // rendering are exercised here.
        IItemQuery query = IItemQuery.FACTORY.newInstance(contributorQueryModel.modifiedBy().modifiedBy());
        print(((AstQuery)query).toJavaString());
    }
    
    public void testPath1() {

        TeamQueryModel aModel = TeamQueryModel.ROOT;
        // Model objects, such as the root and bare reference steps, become IQueryPath through
        // getImplementation, while attribute leaves like name() are cast directly, as the lines
        // below show.
        IQueryPath aPath = AbstractQueryPathModel.getImplementation(aModel);
        print(aPath.toPathString());

        aPath = (IQueryPath)aModel.modifiedBy().name();
        print(aPath.toPathString());
        // An attribute reached through a reference must still be an IField so that it can be used
        // as a query field.
        assertTrue(aPath instanceof IField);
        
        aPath = (IQueryPath)aModel.name();
        print(aPath.toPathString());
        
        aPath = (IQueryPath)aModel.members().itemId();
        assertTrue(aPath instanceof IField);
        print(aPath.toPathString());

        aPath = (IQueryPath)aModel.modifiedBy().modifiedBy().emailAddress();
        print(aPath.toPathString());
        assertTrue(aPath instanceof IField);
        
        // Reference steps with no terminal attribute, whether many-valued like members or
        // single-valued like modifiedBy, go through getImplementation instead of a cast.
        aPath = AbstractQueryPathModel.getImplementation(aModel.members());
        print(aPath.toPathString());

        aPath = AbstractQueryPathModel.getImplementation(aModel.modifiedBy());
        print(aPath.toPathString());
    }
    
    public void testPath2() {

        TeamQueryModel t1 = TeamQueryModel.ROOT;
        // ROOT is a shared constant, so t1 and t2 are the same object and each equality check
        // below starts from identical roots.
        TeamQueryModel t2 = TeamQueryModel.ROOT;
        LogContributorQueryModel c = LogContributorQueryModel.ROOT;
        
        // check == symmetry
        assertEquals(t1, t2);
        // Paths built separately over the same steps must compare equal, not just the identical
        // roots.
        assertEquals(t1.itemId(), t2.itemId());

        // A field path and the model that owns it must not compare equal, even though one is
        // derived from the other.
        assertFalse(t1.itemId().equals(t1));
        assertEquals(t1.modifiedBy().itemId(), t2.modifiedBy().itemId());
        assertFalse(t1.modifiedBy().itemId().equals(t1.modifiedBy()));
        
        // check does not throw exception
        assertFalse(t1.equals(t2.itemId()));
        // Comparing across different models must return false instead of failing on the type
        // mismatch.
        assertFalse(t1.itemId().equals(c.itemId()));
        // The same leaf name reached by different routes, members versus modifiedBy, must give
        // unequal paths.
        assertFalse(t1.members().emailAddress().equals(t2.modifiedBy().emailAddress()));
        
        // check structural equivalence
        assertEquals(t1.members(), t1.members());
        // The path behind t1.members() is obtained through getImplementation so that it can be
        // compared with a field's parent.
        IQueryPath p1 = AbstractQueryPathModel.getImplementation(t1.members());
        IQueryPath p2 = (IQueryPath)t1.members().emailAddress();
        // parent() of the emailAddress field must walk back exactly one step, to the members path
        // it was reached through.
        assertEquals(p1, p2.parent());
    }

    public void testPath3() {

        ChangeEventQueryModel c = ChangeEventQueryModel.ROOT;
        // _target narrows the eventProcessArea reference to the LogContributor model, so the
        // resulting path carries that class.
        IQueryPath aPath = AbstractQueryPathModel.getImplementation(c.eventProcessArea()._target(LogContributorQueryModel.ROOT));
        print(aPath.toPathString());

        // The cast is needed because the declared return type of _target does not expose
        // emailAddress; after narrowing, the contributor's attributes become reachable.
        aPath = (IQueryPath)((LogContributorQueryModel)c.eventProcessArea()._target(LogContributorQueryModel.ROOT)).emailAddress();
        print(aPath.toPathString());
    }
    
    public void testPathParsing() {
        
        // Plain steps split on each dot, so three steps come back as three strings.
        List<String> aPath = Path.parsePath("foo1.foo2.foo3");
        print(aPath);
        Iterator<String> it = aPath.iterator();
        assertTrue(aPath.size() == 3);
        while (it.hasNext()) {
            String each = it.next();
            // Each plain step must begin with foo at index 0 and keep no dot.
            assertTrue(each.indexOf("foo") == 0);
            assertTrue(each.indexOf(".") == -1);
        }

        aPath = Path.parsePath("foo1.foo2");
        print(aPath);
        it = aPath.iterator();
        assertTrue(aPath.size() == 2);
        while (it.hasNext()) {
            String each = it.next();
            assertTrue(each.indexOf("foo") == 0);
            assertTrue(each.indexOf(".") == -1);
        }

        // A string with no dot still yields a one-element list.
        aPath = Path.parsePath("foo1");
        it = aPath.iterator();
        assertTrue(aPath.size() == 1);
        while (it.hasNext()) {
            String each = it.next();
            assertTrue(each.indexOf("foo") == 0);
            assertTrue(each.indexOf(".") == -1);
        }

        // Dots inside a parenthesised cast do not split the path. The cast and the step name after
        // it stay one element, so this string gives three elements, not five.
        aPath = Path.parsePath("foo1.(com.test.MyClass)foo2.foo3");
        print(aPath);
        it = aPath.iterator();
        assertTrue(aPath.size() == 3);
        while (it.hasNext()) {
            String each = it.next();
            if (each.charAt(0) == '(') {
                // The prefix (com.test.MyClass) is 18 characters: 16 for the class name plus one
                // for each parenthesis. The step name foo must therefore begin at index 18.
                assertTrue((each.indexOf("(com.test.MyClass") == 0) && (each.indexOf("foo") == 18));
            } else {
                assertTrue(each.indexOf("foo") == 0);
                assertTrue(each.indexOf(".") == -1);
            }
        }

        // A cast on the first step is parsed the same way as a cast on a middle step.
        aPath = Path.parsePath("(com.test.MyClass)foo2.foo3");
        it = aPath.iterator();
        assertTrue(aPath.size() == 2);
        while (it.hasNext()) {
            String each = it.next();
            if (each.charAt(0) == '(') {
                assertTrue((each.indexOf("(com.test.MyClass") == 0) && (each.indexOf("foo") == 18));
            } else {
                assertTrue(each.indexOf("foo") == 0);
                assertTrue(each.indexOf(".") == -1);
            }
        }

        // A path made of a single cast step gives one element holding both the cast and the name.
        aPath = Path.parsePath("(com.test.MyClass)foo");
        print(aPath);
        it = aPath.iterator();
        assertTrue(aPath.size() == 1);
        while (it.hasNext()) {
            String each = it.next();
            if (each.charAt(0) == '(') {
                assertTrue((each.indexOf("(com.test.MyClass") == 0) && (each.indexOf("foo") == 18));
            } else {
                assertTrue(each.indexOf("foo") == 0);
                assertTrue(each.indexOf(".") == -1);
            }
        }

        // A cast on the last step is kept whole too, giving two elements.
        aPath = Path.parsePath("foo1.(com.test.MyClass)foo2");
        it = aPath.iterator();
        assertTrue(aPath.size() == 2);
        while (it.hasNext()) {
            String each = it.next();
            if (each.charAt(0) == '(') {
                assertTrue((each.indexOf("(com.test.MyClass") == 0) && (each.indexOf("foo") == 18));
            } else {
                assertTrue(each.indexOf("foo") == 0);
                assertTrue(each.indexOf(".") == -1);
            }
        }

        // Two cast steps with plain steps between them give four elements, each cast intact.
        aPath = Path.parsePath("foo1.(com.test.MyClass)foo2.foo3.(com.test.MyClass)foo4");
        print(aPath);
        it = aPath.iterator();
        assertTrue(aPath.size() == 4);
        while (it.hasNext()) {
            String each = it.next();
            if (each.charAt(0) == '(') {
                assertTrue((each.indexOf("(com.test.MyClass") == 0) && (each.indexOf("foo") == 18));
            } else {
                assertTrue(each.indexOf("foo") == 0);
                assertTrue(each.indexOf(".") == -1);
            }
        }
    }

    public void testPathParsing2() {
        
        // The cast names its class as package#Class, which is the form pathStepClassCast resolves
        // to an EClass.
        String aPathString = "(com.ibm.team.repository.tests#LogContributor)eventProcessArea.emailAddress";
        List<String> aPath = Path.parsePath(aPathString);
        print(aPath);
        assertTrue(aPath.size() == 2);
        // pathStepName drops the cast prefix and returns only the feature name.
        String aStep = Path.pathStepName(aPath.get(0));
        assertTrue(aStep.equals("eventProcessArea"));
        // pathStepClassCast resolves the cast text to the EClass named after the #.
        EClass aClass =  Path.pathStepClassCast(aPath.get(0));
        assertTrue(aClass.getName().equals("LogContributor"));
    }

    public void testCollection() {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        // A query rooted at the model itself has Team as its root type and no target path or
        // feature, since no reference is navigated.
        assertTrue(ItemUtil.isSameItemType(ITeam.ITEM_TYPE,q.getRootItemType()));
        assertTrue(q.getTargetPath() == null);
        assertTrue(q.getTargetFeature() == null);
        print(q.toJavaString());
    }

    public void testCollectionManyPath() {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t.members());
        assertTrue(ItemUtil.isSameItemType(ITeam.ITEM_TYPE,q.getRootItemType()));
        // Rooting at t.members() keeps Team as the root item type but records the members
        // reference as the target feature.
        assertTrue(q.getTargetFeature() == MEMBERS);
        print(q.toJavaString());
    }

    public void testCollectionSinglePath() {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t.modifiedBy());
        assertTrue(ItemUtil.isSameItemType(ITeam.ITEM_TYPE,q.getRootItemType()));
        // A single-valued reference target is recorded the same way, here as the Item modifiedBy
        // reference.
        assertTrue(q.getTargetFeature() == REPO_PKG.getItem_ModifiedBy());
        print(q.toJavaString());
    }

    public void testCollectionSinglePath2() {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t.modifiedBy().modifiedBy());
        assertTrue(ItemUtil.isSameItemType(ITeam.ITEM_TYPE,q.getRootItemType()));
        // With two chained modifiedBy steps the target feature is still Item modifiedBy, the
        // reference of the last step, and the root type stays Team.
        assertTrue(q.getTargetFeature() == REPO_PKG.getItem_ModifiedBy());
        print(q.toJavaString());
    }

    public void testCollectionSelect() {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery)IDataQuery.FACTORY.newInstance(t);
        // The select list keeps the order of the arguments: index 0 is name and index 1 is
        // modified.
        q.select(t.name(),t.modified());
        assertTrue(q.getSelectList().size() == 2);
        assertTrue(ItemUtil.isSameItemType(ITeam.ITEM_TYPE,q.getRootItemType()));
        assertTrue(q.getTargetPath() == null);
        // Each selected field carries a kind taken from its attribute type: name is a string and
        // modified a date-time.
        assertTrue(((FeaturePath)q.getSelectList().get(0)).getKind() == ElementType.STRING_LITERAL);
        assertTrue(((FeaturePath)q.getSelectList().get(1)).getKind() == ElementType.DATE_TIME_LITERAL);
        print(q.toJavaString());
    }

    public void testCollectionManyPath2() {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t.members());
        // The select mixes fields reached through members with the root team's own modified field,
        // on a query whose target is members.
        q.select(t.members().name(),t.members().modified(),t.modified());
        assertTrue(ItemUtil.isSameItemType(ITeam.ITEM_TYPE,q.getRootItemType()));
        assertTrue(q.getTargetFeature() == MEMBERS);
        print(q.toJavaString());
    }

    public void testCollectionManyPath2WithOrderBy() {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery)IDataQuery.FACTORY.newInstance(t.members());
        q.select(t.members().name(),t.members().modified(),t.modified());
        // The ordering field is reached through members, the same reference as the target feature.
        q.orderByAsc(t.members().modified());
        assertTrue(ItemUtil.isSameItemType(ITeam.ITEM_TYPE,q.getRootItemType()));
        assertTrue(q.getTargetFeature() == MEMBERS);
        print(q.toJavaString());
    }

    public void testCollectionManyPath3() {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery)IDataQuery.FACTORY.newInstance(t.members());
        // Scalar functions chain: the name is upper-cased, then its length is taken, all forming
        // one select element.
        q.select(t.members().name()._upper()._length(),t.members().modified(),t.modified());
        assertTrue(ItemUtil.isSameItemType(ITeam.ITEM_TYPE,q.getRootItemType()));
        assertTrue(q.getTargetFeature() == MEMBERS);
        print(q.toJavaString());
    }

    public void testCollectionSelectAggFunctions() {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery)IDataQuery.FACTORY.newInstance(t);
        // count() with no argument and max over modified must both land in the select list as
        // aggregate nodes, with the first being a Count.
        q.select(q.count(),q.max(t.modified()) );
        assertTrue(q.getSelectList().size() == 2);
        assertTrue(ItemUtil.isSameItemType(ITeam.ITEM_TYPE,q.getRootItemType()));
        assertTrue(q.getTargetPath() == null);
        assertTrue(q.getTargetFeature() == null);

        Object o = q.getSelectList().get(0);
        assertTrue(o instanceof IAggregateFunction && o instanceof Count);
        assertTrue(q.getSelectList().get(1) instanceof IAggregateFunction);
        print(q.toJavaString());
    }
    
    public void testCollectionScalarFunction1() {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery)IDataQuery.FACTORY.newInstance(t);
        q.select(t.name()._length());
        assertTrue(q.getSelectList().size() == 1);
        assertTrue(ItemUtil.isSameItemType(ITeam.ITEM_TYPE,q.getRootItemType()));
        assertTrue(q.getTargetPath() == null);
        assertTrue(q.getTargetFeature() == null);

        Object o = q.getSelectList().get(0);
        // _length becomes a ScalarFunction whose function type is the LENGTH literal.
        assertTrue(o instanceof IScalarFunction && ((ScalarFunction)o).getFunction() == FunctionType.LENGTH_LITERAL);
        print(q.toJavaString());
    }
    
    public void testCollectionSimplePredicate() throws Exception {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        q.filter(t.itemId()._eq(q.newUUIDArg()));
        assertTrue(ItemUtil.isSameItemType(ITeam.ITEM_TYPE,q.getRootItemType()));
        assertTrue(q.getTargetPath() == null);
        assertTrue(q.getTargetFeature() == null);
        // Item queries have an empty select list even with a filter set.
        assertTrue(q.getSelectList().isEmpty());
        // The filter is a BasicComparison, with the field path on the left and the UUID input
        // argument on the right.
        assertTrue(q.getFilter() instanceof BasicComparison);
        assertTrue(((BasicComparison)q.getFilter()).getLhs() instanceof FeaturePath);
        assertTrue((Object)((BasicComparison)q.getFilter()).getRhs() instanceof InputArg);
        print(q.toJavaString());
    }

    public void testCollectionSimplePredicate2() throws Exception {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        // _or on one comparison with another builds a single OR node whose two operands are both
        // plain comparisons.
        q.filter(t.itemId()._eq(q.newUUIDArg())._or(t.itemId()._eq(q.newUUIDArg())));
        assertTrue(ItemUtil.isSameItemType(ITeam.ITEM_TYPE,q.getRootItemType()));
        assertTrue(q.getTargetPath() == null);
        assertTrue(q.getTargetFeature() == null);
        assertTrue(q.getSelectList().isEmpty());
        assertTrue(q.getFilter() instanceof BinaryConditionalExpression && 
                        ((BinaryConditionalExpression)q.getFilter()).getOperator() == BinaryOp.OR_LITERAL);
        assertTrue(((BinaryConditionalExpression)q.getFilter()).getLhs() instanceof BasicComparison);
        assertTrue(((BinaryConditionalExpression)q.getFilter()).getRhs() instanceof BasicComparison);
        print(q.toJavaString());
    }
    
    public void testCollectionSimplePredicate3() throws Exception {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        q.filter(t.name()._isNull()._not());
        assertTrue(ItemUtil.isSameItemType(ITeam.ITEM_TYPE,q.getRootItemType()));
        assertTrue(q.getTargetPath() == null);
        assertTrue(q.getTargetFeature() == null);
        assertTrue(q.getSelectList().isEmpty());
        // The assertion expects _not applied to _isNull to leave an IsNull node, not a separate
        // negation node wrapping it.
        assertTrue((Object)q.getFilter() instanceof IsNull);
        print(q.toJavaString());
    }
    
    public void testCollectionSimplePredicate4() throws Exception {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        // Literal strings given to _in produce an InList filter.
        q.filter(t.name()._in(new String[] { "fred", "bill" }));
        assertTrue(ItemUtil.isSameItemType(ITeam.ITEM_TYPE,q.getRootItemType()));
        assertTrue(q.getTargetPath() == null);
        assertTrue(q.getTargetFeature() == null);
        assertTrue(q.getSelectList().isEmpty());
        assertTrue((Object)q.getFilter() instanceof InList);
        print(q.toJavaString());
    }
    
    public void testCollectionSimplePredicate5() throws Exception {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        // An array of input arguments given to _in must produce the same InList node as literal
        // values do.
        q.filter(t.name()._in(new IStringInputArg[] { q.newStringArg(), q.newStringArg(), q.newStringArg() }  ));
        assertTrue(ItemUtil.isSameItemType(ITeam.ITEM_TYPE,q.getRootItemType()));
        assertTrue(q.getTargetPath() == null);
        assertTrue(q.getTargetFeature() == null);
        assertTrue(q.getSelectList().isEmpty());
        assertTrue((Object)q.getFilter() instanceof InList);
        print(q.toJavaString());
    }
    
    public void testCollectionSimplePredicate6() throws Exception {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        q.filter(t.name()._like("%fred"));
        // Ordering is added after the filter; the filter must still be the Like node.
        q.orderByAsc(t.name());
        assertTrue(ItemUtil.isSameItemType(ITeam.ITEM_TYPE,q.getRootItemType()));
        assertTrue(q.getTargetPath() == null);
        assertTrue(q.getTargetFeature() == null);
        assertTrue(q.getSelectList().isEmpty());
        assertTrue((Object)q.getFilter() instanceof Like);
        print(q.toJavaString());
    }
    
    public void testCollectionScalarFunction2() {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        // Comparing a function result with a number still yields a BasicComparison at the top of
        // the filter.
        q.filter(t.name()._length()._gt(5));
        assertTrue(ItemUtil.isSameItemType(ITeam.ITEM_TYPE,q.getRootItemType()));
        assertTrue(q.getTargetPath() == null);
        assertTrue(q.getSelectList().isEmpty());
        assertTrue(q.getFilter() instanceof BasicComparison);
        print(q.toJavaString());
    }
    
    public void testCollectionNestedPredicate() throws Exception {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        // q.or builds the inner disjunction first, then _and joins it with the null test, so the
        // top node is the AND.
        q.filter(t.name()._isNull()._and(q.or(t.itemId()._eq(q.newUUIDArg()), t.itemId()._eq(q.newUUIDArg()))));
        assertTrue(ItemUtil.isSameItemType(ITeam.ITEM_TYPE,q.getRootItemType()));
        assertTrue(q.getTargetPath() == null);
        assertTrue(q.getTargetFeature() == null);
        assertTrue(q.getSelectList().isEmpty());
        assertTrue(q.getFilter() instanceof BinaryConditionalExpression && 
                        ((BinaryConditionalExpression)q.getFilter()).getOperator() == BinaryOp.AND_LITERAL);
        print(q.toJavaString());
    }

    public void testSelectElementNames() {

        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        // The three select calls add to the select list instead of replacing it; the checks below
        // need entries from all three calls.
        q.select(q.count(),q.max(t.modified()) );
        q.select(t.name(),t.modified());
        q.select(t.name()._length(),t.name()._indexOf("bob", 0));
        
        // A set collects the names, so the checks test presence only, not order or repetition.
        HashSet aSet = new HashSet();
        
        for (Iterator it = q.getSelectList().iterator(); it.hasNext();) {
            SelectionElement each = (SelectionElement)it.next();
            String aName = each.toSelectionNameString();
            assertTrue(aName != null);
            aSet.add(aName);
            print(aName);
        }
        
        assertTrue(aSet.contains("count(*)"));
        assertTrue(aSet.contains("name"));
        assertTrue(aSet.contains("modified"));
        assertTrue(aSet.contains("length(name)"));
        // _indexOf is named as locate, with the search string quoted and the start index, here 0.
        assertTrue(aSet.contains("locate(name, \"bob\", 0)"));
        assertTrue(aSet.contains("max(modified)"));
    }

    
    public void testIsEmpty() {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        
        // _isEmpty is applied to the many-valued members reference and negated with _not; only
        // building and rendering are exercised.
        q.filter(t.members()._isEmpty()._not());
        // TODO move me to a query model test?
        print(q.toJavaString());
    }

    //
    // Utility methods
    //
    private void print(Object... args) {
        // Arguments are joined with no separator, so print(a, b) prints ab on one line; a List
        // argument prints through its toString.
        if (fShowDataFlag) {
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < args.length; i++)
                b.append(args[i]);
            System.out.println(b.toString());
        }
    }
    
    /**
     * Checks that countDistinct is kept in the generated query text.
     */
    public void testBug19465() throws Exception {
        IDataQuery expected = IDataQuery.FACTORY.newInstance(LogContributorQueryModel.ROOT);
        expected.select(expected.countDistinct(LogContributorQueryModel.ROOT.itemId()));
        String ejbQLString = ((AstQuery)expected).toJavaString();
        print(((AstQuery)expected).toJavaString());
        // The check requires countDistinct at an index above 0, so the rendered text must not
        // begin with it.
        Assert.assertTrue(ejbQLString.indexOf("countDistinct") > 0);
    }
}
