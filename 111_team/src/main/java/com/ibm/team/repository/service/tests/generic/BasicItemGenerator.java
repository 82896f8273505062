/*
 * Builds random EMF item states for one item type and one fixed item id, chaining each new state
 * to the previous one through its predecessor state id. generateAnonymousItem creates an item and
 * fills it recursively: fillEObject walks every attribute and reference, setValue draws values
 * from nextValue, and setReference builds nested objects through createAndFill. numValues sets how
 * long lists grow and how deep optional references are followed. The generator keeps itemId,
 * lastStateId, epoch and a cache of excluded features across calls. generateInitialState gives the
 * chain its first state id, so a successor generated before it gets a null predecessor. allSet
 * walks the same features to check that a generated item has non-null, non-empty values.
 */
package com.ibm.team.repository.service.tests.generic;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.repository.service.tests.utils.ModelUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import junit.framework.Assert;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Extending Assert lets the generator call assertNotNull and fail directly, so a bad model aborts
 * the running test.
 */
public class BasicItemGenerator extends Assert implements IItemGenerator
{
	private final EClass itemClass;
	private final ItemType itemType;
	private final UUID itemId;
	/**
	 * generateInitialState sets this to true, and atStart() reports it.
	 */
	private boolean atStart = true;
	/**
	 * Holds the state id of the most recently generated state; generateSuccessor writes it into
	 * the next state's predecessor.
	 */
	private UUID lastStateId = null;
	/**
	 * Counts the states generated so far and is passed as numValues to successors. After the
	 * initial state it is 1, so the first successor gets one value per list.
	 */
	private int epoch = 0;
	/**
	 * Shared by all generators and seeded from the clock, so each run produces different values.
	 */
	private static final Random rand = new Random(System.currentTimeMillis());
	/**
	 * Base time for the modified timestamps of every state this generator produces.
	 */
	private final long startTime = System.currentTimeMillis();
	
	public BasicItemGenerator(ItemType itemType)
	{
		// Pre-seeding the exclusion cache makes setValue, setReference and allSet skip the merge
		// predecessor, whatever its persistence.
		isExcluded.put(RepositoryPackage.eINSTANCE.getAuditable_MergePredecessor(), Boolean.TRUE);

		this.itemType = itemType;
		// This class is the root that fillEObject fills, and isExcluded checks persistence against
		// it.
		this.itemClass = (EClass)itemType.getAdapter(EClass.class);
		itemId = UUID.generate();
	}
	
	public EClass getItemClass()
	{
		return this.itemClass;
	}

	public UUID getItemId()
	{
		return this.itemId;
	}

	public ItemHandle getItemHandle()
	{
		// The handle is created with a null state id.
		IItemHandle h = this.itemType.createItemHandle(this.itemId, null);
		return (ItemHandle)h;
	}

	public ItemType getItemType()
	{
		return this.itemType;
	}
	
	public boolean atStart()
	{
		return this.atStart;
	}

	public Item generateInitialState()
	{
		// Zero values means optional attributes keep defaults or empty lists, and optional
		// references are not followed.
		Item item = generateAnonymousItem(0);
		item.setItemId(getItemId());
		// Assign ids to all helper objects of the item
		ItemEmfUtils.setIdOfAllHelpers(item, true);
		if(item.isSimple())
		{
			SimpleItem simpleItem = (SimpleItem)item;
			// The first state in the chain has no predecessor; its state id becomes the
			// predecessor of the next successor.
			simpleItem.setPredecessor(null);
			this.lastStateId = simpleItem.getStateId();
		}
		else if(item.isAuditable())
		{
			Auditable auditable = (Auditable)item;
			auditable.setPredecessor(null);
			this.lastStateId = auditable.getStateId();
		}
		// The initial state is stamped exactly at startTime.
		item.setModified(new Timestamp(this.startTime));
		
		epoch++;
		this.atStart = true;
		return item;
	}

	public Item generateSuccessor()
	{
		// The successor's richness grows with epoch: epoch 2 gives two values per list and follows
		// references one level deeper.
		Item item = generateAnonymousItem(epoch);
		item.setItemId(getItemId());
		// Assign ids to all helper objects of the item
		ItemEmfUtils.setIdOfAllHelpers(item, false);
		if(item.isSimple())
		{
			SimpleItem simpleItem = (SimpleItem)item;
			// Links this state to the previous one before recording its own state id for the next
			// call.
			simpleItem.setPredecessor(this.lastStateId);
			this.lastStateId = simpleItem.getStateId();
		}
		else if(item.isAuditable())
		{
			Auditable auditable = (Auditable)item;
			auditable.setPredecessor(this.lastStateId);
			this.lastStateId = auditable.getStateId();
		}
		// This advances 10 seconds per epoch, for example epoch 1 gives startTime + 10000 ms and
		// epoch 3 gives startTime + 30000 ms.
		item.setModified(new Timestamp(this.startTime + epoch * 1000 * 10));
		
		epoch++;
		return item;
	}
	
	public Item generateAnonymousItem(int numValues)
	{
		Item item = (Item)itemType.createItem();
		// Fails the test if the item type cannot create an instance.
		assertNotNull(this.itemType.getName() + " could not be created", item);
		
		fillEObject(this.itemClass, (EObject)item, numValues, 0);

		// Random ids and times from filling are cleared; generateInitialState and
		// generateSuccessor set their own afterwards.
		item.setItemId(null);
		item.setModified(null);
		if(item.isAuditable())
		{
			Auditable a = (Auditable)item;
			a.setMergePredecessor(null);
		}
		
		// Every set attribute is written back and every unset one is unset, recursively through
		// referenced objects.
		touchAttributes((EObject)item);

		return item;
	}

	/**
	 * Checks to see that every attribute and reference of the Item is set to a "useful" value
	 * (i.e. not null or an empty string.)
	 */
	public boolean allSet(Item item)
	{
		EObject eObject = (EObject)item.getAdapter(EObject.class);
		return allSet(this.itemClass, eObject);
	}
	
	/**
	 * Recurses through references, checking each referenced object against its own runtime class
	 * rather than the declared target.
	 */
	private boolean allSet(EClass eClass, EObject eObject)
	{
		// return true only if all the attributes and reference are set
		Iterator itr = eClass.getEAllAttributes().iterator();
		while(itr.hasNext())
		{
			EAttribute eAttribute = (EAttribute)itr.next();
			// don't check excluded attributes
			if(isExcluded(eAttribute))
				continue;
			if(!hasUsefulValue(eObject, eAttribute))
				return false;
		}

		itr = eClass.getEAllReferences().iterator();
		while(itr.hasNext())
		{
			EReference eReference = (EReference)itr.next();
			// don't check excluded references
			if(isExcluded(eReference))
				continue;
			if(!hasUsefulValue(eObject, eReference))
				return false;
		}
		
		return true;		
	}
	
	private boolean hasUsefulValue(EObject eObject, EAttribute eAttribute)
	{
		// An unset feature counts as not useful, even if its default would be non-null.
		if(!eObject.eIsSet(eAttribute))
			return false;
		if(eAttribute.isMany())
		{
			// A list fails if it is empty or holds any null or empty-string entry.
			List list = (List)eObject.eGet(eAttribute);
			
			if(list.isEmpty())
				return false;

			Iterator itr = list.iterator();
			while(itr.hasNext())
			{
				Object object = itr.next();
				if(object == null)
					return false;
				if(object instanceof String)
				{
					String s = (String)object;
					if(s.length() == 0)
						return false;
				}
			}

			return true;
		}

		Object object = eObject.eGet(eAttribute);
		// Not useful if the value is null or an empty string.
		if(object == null)
			return false;
		
		if(object instanceof String)
		{
			String s = (String)object;
			if(s.length() == 0)
				return false;
		}

		return true;
	}

	private boolean hasUsefulValue(EObject eObject, EReference eReference)
	{
		if(!eObject.eIsSet(eReference))
			return false;
		
		if(eReference.isMany())
		{
			List list = (List)eObject.eGet(eReference);
			if(list.isEmpty())
				return false;

			Iterator itr = list.iterator();
			while(itr.hasNext())
			{
				Object object = itr.next();
				// Each list entry must itself pass allSet.
				EObject entry = (EObject)object;
				EClass entryClass = entry.eClass();
				if(!allSet(entryClass, entry))
					return false;
			}

			return true;
		}

		EObject referencedObject = (EObject)eObject.eGet(eReference);
		EClass referencedClass = referencedObject.eClass();
		if(!allSet(referencedClass, referencedObject))
			return false;
			
		return true;
	}
	
	/**
	 * Abstract or non-leaf classes cannot be instantiated, so a random leaf subclass is created
	 * instead and then filled at the given depth.
	 */
	private EObject createAndFill(EClass eClass, int numValues, int depth)
	{
		if(!ModelUtils.isLeaf(eClass))
		{
			// need to select a leaf subclass 
			EClass[] leaf = ModelUtils.getLeafSubClasses(eClass);
			int ndx = rand.nextInt(leaf.length);
			eClass = leaf[ndx];
		}
		EPackage pkg = eClass.getEPackage();
		EObject eObject = pkg.getEFactoryInstance().create(eClass);
		assertNotNull(eClass.getName() + " could not be created", eObject);
		
		fillEObject(eClass, eObject, numValues, depth);
		
		if(depth == 1 && this.itemType.isSimple())
		{
			
		}
		return eObject;
	}
	
	private void fillEObject(EClass eClass, EObject eObject, int numValues, int depth)
	{
		// A handle gets only a single item id value and none of its other features, whatever
		// numValues is.
		if(ModelUtils.isHandle(eClass))
		{
			setValue(eObject, RepositoryPackage.eINSTANCE.getItemHandle_ItemId(), 1);
			return;
		}
		Iterator itr = eClass.getEAllAttributes().iterator();
		while(itr.hasNext())
		{
			EAttribute eAttribute = (EAttribute)itr.next();
			setValue(eObject, eAttribute, numValues);
		}
		
		itr = eClass.getEAllReferences().iterator();
		while(itr.hasNext())
		{
			EReference eReference =  (EReference)itr.next();
			setReference(eObject, eReference, numValues, depth);
		}
	}
	
	protected void setValue(EObject eObject, EAttribute eAttribute, int numValues)
	{
		if(isExcluded(eAttribute))
			return;

		// With zero values, optional attributes get a default or an empty list. Required ones fall
		// through, so a required list gets no entries but a required single value is still drawn.
		if(numValues == 0)
		{
			// A non-required attribute gets only its default value or an empty list
			EClass eClass = eObject.eClass();
			if(!ModelUtils.isRequired(eClass, eAttribute))
			{
				if(eAttribute.isMany())
					eObject.eSet(eAttribute, Collections.EMPTY_LIST);
				else
				{
					Object value = eAttribute.getDefaultValue();
					eObject.eSet(eAttribute, value);
				}
				return;
			}
		}

		if(eAttribute.isMany())
		{
			// Values are appended to the object's live list, so any entries already present stay.
			List collection = (List)eObject.eGet(eAttribute);
			for(int i = 0; i < numValues; i++)
			{
				Object value = nextValue(eAttribute);
				collection.add(value);
			}			
			return;
		}

		// The eAttribute, is NOT many, so just set its value by eObject.eSet()
		Object value = null;
		// Up to 10 random values are tried, and any eSet that throws resets value so the loop
		// retries. If all attempts fail, the attribute's default is used.
		for(int i = 0; i < 10 && value == null; i++)
		{
			value = nextValue(eAttribute);
			try
			{
				eObject.eSet(eAttribute, value);
			}
			catch(Throwable ex)
			{
				value = null;
			}
		}
		if(value == null)
		{
			Object defaultValue = eAttribute.getDefaultValue();
			eObject.eSet(eAttribute, defaultValue);
		}
	}

	/**
	 * Picks a random value by the attribute's data type name, with enums chosen among their
	 * literals. An unsupported type fails the test.
	 */
	protected Object nextValue(EAttribute eAttribute)
	{
		EDataType type = (EDataType)eAttribute.getEType();
		String name = type.getName();
		if(name.equals("EInt") || name.equals("EIntegerObject"))
			return rand.nextInt();
		
		if(name.equals("ELong") || name.equals("ELongObject"))
			return System.currentTimeMillis();

		if(name.equals("EString"))
			return eAttribute.getName() + rand.nextInt();

		if(name.equals("EBoolean") || name.equals("EBooleanObject"))
			return rand.nextBoolean();

		if(name.equals("EDouble"))
			return new Double(rand.nextDouble());

		if(name.equals("EFloat"))
		    return new Float(rand.nextFloat());

		if(name.equals("EBigDecimal"))
		{
			// Random value with two decimal places
			long unscaled = rand.nextLong() % 10000000000L;
			BigDecimal ubd = new BigDecimal(unscaled);
			return ubd.movePointLeft(2);
		}
		
		if(name.equals("EDate"))
			return new Date(System.currentTimeMillis() + rand.nextInt(10000));

		if(name.equals("UUID"))
			return UUID.generate();
		
		if(name.equals("Timestamp"))
			return new Timestamp(System.currentTimeMillis() + rand.nextInt(10000));
		
		if(type instanceof EEnum)
		{
			EEnum eEnum = (EEnum)type;
			List literals = eEnum.getELiterals();
			// The bound is the number of literals, so any literal, including the last, may be picked.
			EEnumLiteral literal = (EEnumLiteral)literals.get(rand.nextInt(literals.size()));
			return literal.getInstance();
		}
		
		if(name.equals("EByteArray"))
		{
			return ("RandomBytes" + rand.nextInt()).getBytes();
		}

		fail(name + " type not supported");
		return null;
	}
	
	/**
	 * Fills one reference with newly created objects, reducing numReferences by one at each
	 * nesting level.
	 */
	protected void setReference(EObject eObject, EReference eReference, int numReferences, int depth)
	{
		if(isExcluded(eReference))
			return;
		
		// Clear the reference before filling it
		if(eReference.isMany())
			eObject.eSet(eReference, Collections.EMPTY_LIST);
		else
			eObject.eSet(eReference, null);

		
		// Once the budget is used up, only required references are still followed. Those children
		// get a negative budget, so they follow only their own required references too.
		if(numReferences <= 0)	
		{
			// numReferences has reached zero, so don't
			// follow this reference if it isn't in the
			// set of required references
			EClass eClass = eObject.eClass();
			if(!ModelUtils.isRequired(eClass, eReference))
				return;
		}
		
		// For a facade reference, the concrete target class is used, since createAndFill
		// instantiates it.
		EClass targetClass = ItemUtil.getTargetClassIfFacade(eReference);

		// The "owner" reference of IterationPlanRecord is filled with a ProcessArea item
		if("IterationPlanRecord".equals(eReference.getEContainingClass().getName()) &&
		   "owner".equals(eReference.getName()))
		{
			IItemType processAreaType = IItemType.IRegistry.INSTANCE.getItemType("ProcessArea", "com.ibm.team.process");
			targetClass = ItemUtil.getItemEClass((ItemType)processAreaType);
		}
		
		
		if(eReference.isMany())
		{
			// The count is raised to the lower bound and capped at the upper bound. For example,
			// numReferences 1 with lower bound 2 gives 2 entries, while numReferences 3 with upper
			// bound 1 gives 1 entry. An unbounded upper bound of -1 is ignored.
			int limit = numReferences;
			int min = eReference.getLowerBound();
			if(min > 0 && min > limit)
				limit = min;
			int max = eReference.getUpperBound();
			if(max > 0 && max < limit)
				limit = max;
			
			List collection = (List)eObject.eGet(eReference);
			for(int i = 0; i < limit; i++)
			{
				// Each child gets a smaller budget and a greater depth, so nesting ends where only
				// required references remain.
				EObject value = createAndFill(targetClass, numReferences - 1, depth + 1);
				collection.add(value);
			}

			return;
		}

		EObject value = createAndFill(targetClass, numReferences - 1, depth + 1);
		eObject.eSet(eReference, value);
		return;
	}

	/**
	 * For each attribute of eObject, this method reads it and writes it back with
	 * the same value (or unsets it if it is not set), then does the same for every
	 * referenced object.
	 */
	private static void touchAttributes(EObject eObject)
	{
		EClass eClass = eObject.eClass();
		Iterator itr = eClass.getEAllAttributes().iterator();
		while(itr.hasNext())
		{
			EAttribute eAttribute = (EAttribute)itr.next();
			if(eObject.eIsSet(eAttribute))
			{
				Object value = eObject.eGet(eAttribute);
				if(eAttribute.isMany())
					value = new ArrayList((List)value);
				eObject.eSet(eAttribute, value);
			}
			else
				eObject.eUnset(eAttribute);
		}
		itr = eClass.getEAllReferences().iterator();
		while(itr.hasNext())
		{
			EReference eReference = (EReference)itr.next();
			if(!eObject.eIsSet(eReference))
				continue;
			Object value = eObject.eGet(eReference);
			if(eReference.isMany())
			{
				List<EObject> collection = (List<EObject>)value;
				for(EObject referencedObject : collection)
					touchAttributes(referencedObject);	
			}
			else
			{
				if(value != null)
				{
					EObject referencedObject = (EObject)value;
					touchAttributes(referencedObject);
				}
			}
		}
	}
	
	/**
	 * Caches, per feature, whether it is skipped, so persistence is computed at most once per
	 * feature.
	 */
	private final Map isExcluded = new HashMap();
	private boolean isExcluded(EStructuralFeature eFeature)
	{
		if(isExcluded.containsKey(eFeature))
		{
			Boolean v = (Boolean)isExcluded.get(eFeature);
			return v.booleanValue();
		}
		// Non-persistent features of the item class are excluded from filling and checking.
		boolean b = !ItemUtil.isPersistent(itemClass, eFeature);
		isExcluded.put(eFeature, b ? Boolean.TRUE : Boolean.FALSE);
		return b;
	}

}
