/*
 * Builds conversation trees from a next-linked list of messages in three passes. First every
 * message gets a container keyed by its Message-Id, and its reference chain links containers
 * parent to child, with placeholders for ids not in the list. Next, placeholders with nothing to
 * hold are pruned, and top-level trees whose lowercased simplified subjects match are merged.
 * Last, the container links are written back into the IThreadable nodes, replacing their input
 * next links.
 */
package com.lanrinix.mail.service.background.receive.threads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Arranges messages into reply trees: first by Message-Id and references, then top-level trees
 * with the same simplified subject are put together.
 */
public class Threader {

    /**
     * Tree node used while threading; holds a message or stands for a referenced one that is
     * missing.
     */
    private static class Container {
        /**
         * Null only for a message without an id and for a group placeholder made by
         * groupBySubject.
         */
        private final String id;
        private IThreadable message;
        private Container parent;
        private final List<Container> children = new ArrayList<Container>();

        Container(String id) {
            this.id = id;
        }

        /**
         * The walk includes this container itself, so a.hasAncestor(a) is true; callers use it to
         * refuse links that would form a loop.
         */
        boolean hasAncestor(Container container) {
            for (Container c = this; c != null; c = c.parent) {
                if (c == container) {
                    return true;
                }
            }
            return false;
        }

        void addChild(Container child) {
            // The child is detached from its old parent first, so it always sits in exactly one
            // children list.
            if (child.parent != null) {
                child.parent.children.remove(child);
            }
            child.parent = this;
            children.add(child);
        }

        String subjectKey() {
            String subject = message != null ? message.getSimplifiedSubject()
                    : (children.isEmpty() ? "" : children.get(0).subjectKey());
            return subject == null ? "" : subject.toLowerCase(Locale.US);
        }

        boolean isReply() {
            return message != null && message.isReply();
        }
    }

    /**
     * @param root first of the messages linked by next
     * @return first top-level node; the others follow through next
     */
    public IThreadable thread(IThreadable root) {
        if (root == null) {
            return null;
        }
        List<IThreadable> messages = new ArrayList<IThreadable>();
        // The messages are copied into a list first, because toNodes later rewrites next on these
        // same nodes.
        for (IThreadable m = root; m != null; m = m.getNext()) {
            messages.add(m);
        }

        Map<String, Container> idTable = new HashMap<String, Container>();
        List<Container> containers = new ArrayList<Container>();
        for (IThreadable message : messages) {
            String id = message.getGlobalMessageId();
            // A message without an id never shares a container.
            Container container = id == null ? null : idTable.get(id);
            // An existing container with no message is a placeholder made by an earlier reference,
            // so the message fills it.
            if (container == null || container.message != null) {
                // A repeated Message-Id gets its own container, reachable by no reference.
                container = new Container(id);
                containers.add(container);
                // The first container made for an id stays the one that references resolve to.
                if (id != null && !idTable.containsKey(id)) {
                    idTable.put(id, container);
                }
            }
            container.message = message;

            // References run from the oldest ancestor to the direct parent; each one becomes the
            // child of the one before, unless it already has a parent or a loop would form.
            Container previous = null;
            // For example, message <c> with references [<a>, <b>]: <a> and <b> get placeholders if
            // they are new, <b> becomes a child of <a>, and <c> then becomes a child of <b>.
            for (String reference : message.getMessageReferences()) {
                Container referenced = idTable.get(reference);
                if (referenced == null) {
                    referenced = new Container(reference);
                    idTable.put(reference, referenced);
                    containers.add(referenced);
                }
                // Links made earlier win, because a container that already has a parent keeps it.
                if (previous != null && referenced.parent == null && !previous.hasAncestor(referenced)) {
                    previous.addChild(referenced);
                }
                previous = referenced;
            }
            // The message's own references decide its parent.
            if (previous != null && container.parent != previous && !previous.hasAncestor(container)) {
                previous.addChild(container);
            }
        }

        // The top-level trees are the containers no reference placed under another, kept in the
        // order they were created.
        List<Container> roots = new ArrayList<Container>();
        for (Container container : containers) {
            if (container.parent == null) {
                roots.add(container);
            }
        }
        roots = prune(roots, true);
        for (Container container : roots) {
            // Pruning may lift children out of top-level placeholders, but their parent links
            // still point at the dropped placeholder, so they are cleared here.
            container.parent = null;
        }
        return toNodes(groupBySubject(roots), null, root);
    }

    /**
     * Drops empty placeholders and lifts the children of placeholders into their place; a
     * top-level placeholder stays only when it joins several children.
     */
    private static List<Container> prune(List<Container> containers, boolean topLevel) {
        List<Container> result = new ArrayList<Container>();
        for (Container container : containers) {
            // Children are pruned first, so a chain of placeholders collapses from the bottom up.
            List<Container> children = prune(container.children, false);
            container.children.clear();
            for (Container child : children) {
                child.parent = container;
                container.children.add(child);
            }
            // A placeholder with no children disappears. A top-level one with a single child is
            // replaced by that child, while one with two or more stays to join them. Below the top
            // level every placeholder is replaced by its children.
            if (container.message == null && (!topLevel || children.size() <= 1)) {
                result.addAll(children);
            } else {
                result.add(container);
            }
        }
        return result;
    }

    /**
     * Merges top-level trees with equal non-empty subjects. A placeholder or the first message
     * that is not a reply leads the group and takes the replies as children; otherwise a new
     * placeholder holds them all.
     */
    private static List<Container> groupBySubject(List<Container> roots) {
        Map<String, Container> subjects = new HashMap<String, Container>();
        for (Container root : roots) {
            // The first pass picks one leader for each subject key; an empty key never gets one.
            String key = root.subjectKey();
            Container leader = subjects.get(key);
            // The first tree seen leads. It is replaced by a later placeholder tree, or by a
            // non-reply when the leader is a real reply. A placeholder leader is never replaced.
            if (key.length() > 0 && (leader == null || leader.message != null
                    && (root.message == null || leader.isReply() && !root.isReply()))) {
                subjects.put(key, root);
            }
        }

        // The loop removes trees from this copy while it walks the original list, so removals
        // don't disturb the iteration.
        List<Container> result = new ArrayList<Container>(roots);
        for (Container root : roots) {
            String key = root.subjectKey();
            Container leader = subjects.get(key);
            if (leader == null || leader == root) {
                continue;
            }
            result.remove(root);
            // When both are placeholders, this one's children move to the leader and this one is
            // dropped.
            if (leader.message == null && root.message == null) {
                for (Container child : new ArrayList<Container>(root.children)) {
                    leader.addChild(child);
                }
            } else if (leader.message == null || !leader.isReply() && root.isReply()) {
                leader.addChild(root);
            } else {
                // Otherwise a new placeholder takes the leader's slot, holds both trees and
                // becomes the leader, so later matches join it. Two non-reply messages both titled
                // "Lunch" end up as siblings under one null-id placeholder.
                Container group = new Container(null);
                result.set(result.indexOf(leader), group);
                group.addChild(leader);
                group.addChild(root);
                subjects.put(key, group);
            }
        }
        return result;
    }

    /**
     * Writes the container links into the nodes, creating placeholders through the factory.
     */
    private static IThreadable toNodes(List<Container> containers, IThreadable parent, IThreadable factory) {
        IThreadable first = null;
        IThreadable previous = null;
        for (Container container : containers) {
            // Each placeholder gets a fresh node from the factory, made on this call.
            IThreadable node = container.message != null ? container.message : factory.makeDummy(container.id);
            node.setParent(parent);
            // Cleared first, because real nodes still carry the next links of the input list.
            node.setNext(null);
            // Children are built recursively before the node joins its siblings; each level
            // returns its first node and the rest hang off next.
            node.setChild(toNodes(container.children, node, factory));
            if (previous == null) {
                first = node;
            } else {
                previous.setNext(node);
            }
            previous = node;
        }
        return first;
    }
}
