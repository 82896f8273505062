/*
 * Builds a restructured copy of a change log tree in which work items are moved up to sit directly
 * below a chosen depth, with the original structure repeated underneath each work item. run()
 * walks the old tree through ChangeLogEntryVisitor2. Entries whose type ranks at or above the
 * reroot depth are copied unchanged and registered in newByUuid, so their children can find their
 * new parent. At the first entry below that depth, the walk stops and rerootDescendents rebuilds
 * that subtree. There, each change set is placed under a copy of each of its work items together
 * with the chain of entries leading to it, while change sets or leaves without work items keep
 * their path directly under the parent.
 */
package com.ibm.team.filesystem.rcp.core.internal.changelog;

import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogBaselineEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogChangeSetEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogComponentEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogDirectionEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogRootEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogVersionableEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogWorkItemEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.FilesystemRestClientDTOchangelogFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class WorkItemRerootVisitor
{
  /**
   * Ordinal of the reroot depth from ChangeLogItemComparator.ord; entries whose type ordinal is at
   * most this value are kept as structure above the rerooted work items.
   */
  final int rerootParent;
  final ChangeLogRootEntryDTO oldRoot;
  private ChangeLogRootEntryDTO newRoot;
  /**
   * Maps an old entry's item id to its copy and is filled only for entries above the reroot point,
   * so a child can look up the copy of its parent, the top of the ancestor stack; entries sharing
   * an id map to the last copy made.
   */
  final Map<String, ChangeLogEntryDTO> newByUuid = new HashMap<String, ChangeLogEntryDTO>();

  public WorkItemRerootVisitor(ChangeLogRootEntryDTO root, String workItemRerootDepth)
  {
    this.oldRoot = root;
    this.rerootParent = ChangeLogItemComparator.ord(workItemRerootDepth);
  }

  /**
   * The old root's type must rank at or above the reroot depth, because it becomes newRoot and
   * entries below the depth find their parent through the ancestor stack; visitOldAncestor relies
   * on each parent being visited before its children.
   */
  public ChangeLogRootEntryDTO run()
  {
    ChangeLogEntryVisitor2.visit(new ChangeLogEntryVisitor2()
    {
      @Override
      public boolean visit(Stack<ChangeLogEntryDTO> ancestors, ChangeLogEntryDTO item)
      {
        return visitOldAncestor(ancestors, item);
      }
    }, oldRoot);

    return newRoot;
  }

  protected boolean visitOldAncestor(Stack<ChangeLogEntryDTO> oldAncestors, ChangeLogEntryDTO oldDto)
  {
    // Returning true lets the walk descend; returning false below stops it, so the subtree is
    // handled once by rerootDescendents rather than copied again.
    if (isAboveRootPoint(oldDto))
    {
      // copy node
      ChangeLogEntryDTO newDto = copy(oldDto);
      newByUuid.put(oldDto.getItemId(), newDto);

      // hook copy into the new model
      if (oldAncestors.size() == 0)
      {
        // Only the entry with no ancestors reaches this branch, so the cast assumes the walk's
        // root is a ChangeLogRootEntryDTO.
        newRoot = (ChangeLogRootEntryDTO) newDto;
      }
      else
      {
        ChangeLogEntryDTO newParent = newByUuid.get(oldAncestors.peek().getItemId());
        newParent.getChildEntries().add(newDto);
      }
      return true; // continue
    }
    else
    {
      // re-root descendents (change set subtrees)
      rerootDescendents(newByUuid.get(oldAncestors.peek().getItemId()), oldDto);
      // The nearest ancestor is above the root point and so was already copied; returning false
      // keeps the outer walk out of this subtree.
      return false;
    }
  }

  /**
   * Walks one subtree below the reroot point and attaches its content under newParent grouped by
   * work item. For a subtree root D holding change set CS with work items W1 and W2, the result is
   * newParent→W1→D→CS and newParent→W2→D→CS, where each CS copy omits the work item it now sits
   * under from its work item list. Entries already present under the same parent are reused by
   * item id, so paths shared by several change sets merge.
   */
  private void rerootDescendents(final ChangeLogEntryDTO newParent, ChangeLogEntryDTO oldDto)
  {
    ChangeLogEntryVisitor2.visit(new ChangeLogEntryVisitor2()
    {
      @Override
      public boolean visit(Stack<ChangeLogEntryDTO> oldAncestors, ChangeLogEntryDTO item)
      {

        if (item instanceof ChangeLogChangeSetEntryDTO)
        {
          ChangeLogChangeSetEntryDTO csDto = (ChangeLogChangeSetEntryDTO) item;

          boolean hasWis = false;
          // A change set with several work items is copied once per work item.
          for (ChangeLogEntryDTO wi : csDto.getWorkItems())
          {
            reroot(newParent, oldAncestors, item, wi);
            hasWis = true;
          }

          if (hasWis)
          {
            // done
          }
          else
          {
            // Without work items the change set keeps its original path, placed straight under
            // newParent.
            copyPathAndLast(newParent, oldAncestors, item, null);
          }
          return false; // done
        }
        else if (item instanceof ChangeLogWorkItemEntryDTO)
        {
          // The subtree root itself can be a work item already copied as newParent; it is not
          // nested under itself.
          if (newParent.getItemId().equals(item.getItemId()))
          {
            // done with this tree
            return false;
          }
          // The work item is both the new grouping entry and the excluded one, so its children are
          // copied under its copy without repeating it.
          reroot(newParent, oldAncestors, item, item);
          // nothing below this can have work items, so we are done with this tree
          return false;
        }
        else
        {
          // copy path
          if (item.getChildEntries().isEmpty())
          {
            // Only leaves are copied here; inner entries appear as part of their descendants'
            // paths.
            copyPathAndLast(newParent, oldAncestors, item, null);
          }
          return true;
        }
      }
    }, oldDto);
  }

  /**
   * Reports whether any entry on the ancestor stack is a change set or a work item.
   */
  protected boolean alreadyVisitingRerootableItem(Stack<ChangeLogEntryDTO> oldAncestors)
  {
    for (ChangeLogEntryDTO oldAncestor : oldAncestors)
    {
      if (oldAncestor instanceof ChangeLogChangeSetEntryDTO)
      {
        return true;
      }
      else if (oldAncestor instanceof ChangeLogWorkItemEntryDTO)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Finds or creates the copy of wi under newParent, then hangs the old item's path below it, with
   * wi left out of both the path and the change set work item lists.
   */
  protected void reroot(ChangeLogEntryDTO newParent, Stack<ChangeLogEntryDTO> oldAncestors, ChangeLogEntryDTO oldItem, ChangeLogEntryDTO wi)
  {
    ChangeLogEntryDTO newItem = findChildWithUuid(newParent, wi.getItemId());
    if (newItem == null)
    {
      newItem = copy(wi);
      newParent.getChildEntries().add(newItem);
    }
    copyPathAndLast(newItem, oldAncestors, oldItem, wi);
  }

  /**
   * Recreates the oldAncestors chain, iterated from the bottom of the stack, which is outermost
   * first, plus oldItem under newParent, reusing any child with the same item id. It then
   * deep-copies oldItem's children under the last entry. When oldItem is toExclude it is not
   * copied, and its children go under the end of the path instead.
   */
  private void copyPathAndLast(ChangeLogEntryDTO newParent, Stack<ChangeLogEntryDTO> oldAncestors, ChangeLogEntryDTO oldItem, ChangeLogEntryDTO toExclude)
  {
    ChangeLogEntryDTO lastOnPath = newParent;
    for (ChangeLogEntryDTO oldAncestor : oldAncestors)
    {
      if (toExclude != null && oldAncestor.getItemId().equals(toExclude.getItemId()))
      {
        continue;
      }

      ChangeLogEntryDTO child = findChildWithUuid(lastOnPath, oldAncestor.getItemId());
      if (child == null)
      {
        child = copy(oldAncestor);
        lastOnPath.getChildEntries().add(child);
      }
      lastOnPath = child;
    }
    if (toExclude != null && oldItem.getItemId().equals(toExclude.getItemId()))
    {
    }
    else
    {
      ChangeLogEntryDTO child = findChildWithUuid(lastOnPath, oldItem.getItemId());
      if (child == null)
      {
        child = copy(oldItem, toExclude);
        lastOnPath.getChildEntries().add(child);
      }
      lastOnPath = child;
    }

    for (ChangeLogEntryDTO oldChild : oldItem.getChildEntries())
    {
      // Children are appended without an id check, unlike the path entries above.
      lastOnPath.getChildEntries().add(copySubtree(oldChild, toExclude));
    }
  }

  /**
   * Deep-copies oldDto; the family map from item id to copy lets each visited entry find its
   * parent's copy through the top of the ancestor stack.
   */
  private ChangeLogEntryDTO copySubtree(ChangeLogEntryDTO oldDto, final ChangeLogEntryDTO toExclude)
  {
    final ChangeLogEntryDTO newDto = copy(oldDto, toExclude);
    final Map<String, ChangeLogEntryDTO> family = new HashMap<String, ChangeLogEntryDTO>();
    family.put(newDto.getItemId(), newDto);

    ChangeLogEntryVisitor2.visit(new ChangeLogEntryVisitor2()
    {
      @Override
      public boolean visit(Stack<ChangeLogEntryDTO> ancestors, ChangeLogEntryDTO item)
      {
        // The subtree root was already copied as newDto before the walk.
        if (ancestors.size() == 0)
        {
          return true;
        }

        // new tree needs this, but old tree has it attached to change sets below the copy target
        if (item instanceof ChangeLogWorkItemEntryDTO && ancestors.peek() instanceof ChangeLogChangeSetEntryDTO)
        {
          return true;
        }

        // The excluded work item is not copied as its own entry, since the copy already sits
        // beneath it.
        if (toExclude != null && item.getItemId().equals(toExclude.getItemId()))
        {
          return true;
        }

        ChangeLogEntryDTO copy = copy(item, toExclude);
        family.put(copy.getItemId(), copy);

        ChangeLogEntryDTO parent = family.get(ancestors.peek().getItemId());

        parent.getChildEntries().add(copy);
        return true;
      }
    }, oldDto);
    return newDto;
  }

  /**
   * Linear scan by item id returning the first match or null; uuid must be non-null because equals
   * is called on it.
   */
  protected ChangeLogEntryDTO findChildWithUuid(ChangeLogEntryDTO dto, String uuid)
  {
    for (ChangeLogEntryDTO child : dto.getChildEntries())
    {
      if (uuid.equals(child.getItemId()))
      {
        return child;
      }
    }
    return null;
  }

  private boolean isAboveRootPoint(ChangeLogEntryDTO dto)
  {
    // With a reroot depth whose ordinal is 2, entries whose type ordinal is 0, 1 or 2 are copied
    // as structure, and an entry with ordinal 3 starts a rerooted subtree.
    if (ChangeLogItemComparator.ord(dto.getEntryType()) <= rerootParent)
    {
      return true;
    }
    return false;
  }

  private static <T extends ChangeLogEntryDTO> T copy(ChangeLogEntryDTO dto)
  {
    return copy(dto, null);
  }

  /**
   * Creates a new entry of the same concrete type carrying the common fields and that type's own
   * fields but no child entries, which callers attach themselves. The unchecked cast to T relies
   * on the caller's expected type, and any other entry type raises IllegalArgumentException.
   */
  @SuppressWarnings("unchecked")
  private static <T extends ChangeLogEntryDTO> T copy(ChangeLogEntryDTO dto, ChangeLogEntryDTO toExclude)
  {
    if (dto instanceof ChangeLogWorkItemEntryDTO)
    {
      ChangeLogWorkItemEntryDTO wiDto = (ChangeLogWorkItemEntryDTO) dto;
      ChangeLogWorkItemEntryDTO newDto = FilesystemRestClientDTOchangelogFactory.eINSTANCE.createChangeLogWorkItemEntryDTO();
      copyCommonFields(newDto, wiDto);
      newDto.setResolver(wiDto.getResolver());
      newDto.setWorkItemNumber(wiDto.getWorkItemNumber());
      return (T) newDto;
    }
    else if (dto instanceof ChangeLogDirectionEntryDTO)
    {
      ChangeLogDirectionEntryDTO dirDto = (ChangeLogDirectionEntryDTO) dto;
      ChangeLogDirectionEntryDTO newDto = FilesystemRestClientDTOchangelogFactory.eINSTANCE.createChangeLogDirectionEntryDTO();
      copyCommonFields(newDto, dirDto);
      newDto.setFlowDirection(dirDto.getFlowDirection());
      return (T) newDto;
    }
    else if (dto instanceof ChangeLogBaselineEntryDTO)
    {
      ChangeLogBaselineEntryDTO clDto = (ChangeLogBaselineEntryDTO) dto;
      ChangeLogBaselineEntryDTO newDto = FilesystemRestClientDTOchangelogFactory.eINSTANCE.createChangeLogBaselineEntryDTO();
      copyCommonFields(newDto, clDto);
      newDto.setBaselineId(clDto.getBaselineId());
      newDto.setCreationDate(clDto.getCreationDate());
      newDto.setCreator(clDto.getCreator());
      return (T) newDto;
    }
    else if (dto instanceof ChangeLogVersionableEntryDTO)
    {
      ChangeLogVersionableEntryDTO verDto = (ChangeLogVersionableEntryDTO) dto;
      ChangeLogVersionableEntryDTO newDto = FilesystemRestClientDTOchangelogFactory.eINSTANCE.createChangeLogVersionableEntryDTO();
      copyCommonFields(newDto, verDto);
      newDto.setResolved(verDto.isResolved());
      newDto.getSegments().addAll(verDto.getSegments());
      return (T) newDto;
    }
    else if (dto instanceof ChangeLogChangeSetEntryDTO)
    {
      ChangeLogChangeSetEntryDTO csDto = (ChangeLogChangeSetEntryDTO) dto;
      ChangeLogChangeSetEntryDTO newDto = FilesystemRestClientDTOchangelogFactory.eINSTANCE.createChangeLogChangeSetEntryDTO();
      copyCommonFields(newDto, csDto);
      newDto.setCreationDate(csDto.getCreationDate());
      newDto.setCreator(csDto.getCreator());
      // Work item references on a change set are copied one by one, skipping toExclude, so a
      // change set placed under a work item does not list that work item again.
      for (ChangeLogWorkItemEntryDTO wiDto : csDto.getWorkItems())
      {
        if (toExclude!=null && toExclude.getItemId().equals(wiDto.getItemId()))
        {
          continue;
        }
        newDto.getWorkItems().add(WorkItemRerootVisitor.<ChangeLogWorkItemEntryDTO>copy(wiDto));
      }
      return (T) newDto;
    }
    else if (dto instanceof ChangeLogComponentEntryDTO)
    {
      ChangeLogComponentEntryDTO compDto = (ChangeLogComponentEntryDTO) dto;
      ChangeLogComponentEntryDTO newDto = FilesystemRestClientDTOchangelogFactory.eINSTANCE.createChangeLogComponentEntryDTO();
      copyCommonFields(newDto, compDto);
      newDto.setChangeType(compDto.getChangeType());
      return (T) newDto;
    }
    else if (dto instanceof ChangeLogRootEntryDTO)
    {
      ChangeLogRootEntryDTO oldDto = (ChangeLogRootEntryDTO) dto;
      ChangeLogRootEntryDTO newDto = FilesystemRestClientDTOchangelogFactory.eINSTANCE.createChangeLogRootEntryDTO();
      copyCommonFields(newDto, oldDto);
      newDto.setRepositoryId(oldDto.getRepositoryId());
      newDto.setRepositoryUri(oldDto.getRepositoryUri());
      return (T) newDto;
    }
    else
    {
      throw new IllegalArgumentException();
    }
  }

  /**
   * The item id is carried over so lookups by id in the new tree match the old tree's ids.
   */
  private static void copyCommonFields(ChangeLogEntryDTO newDto, ChangeLogEntryDTO oldDto)
  {
    newDto.setEntryName(oldDto.getEntryName());
    newDto.setEntryType(oldDto.getEntryType());
    newDto.setItemId(oldDto.getItemId());
  }
}
