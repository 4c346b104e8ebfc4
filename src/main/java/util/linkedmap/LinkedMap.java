package util.linkedmap;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * An insertion-ordered list of key/value entries whose iterators
 * stay valid when entries are removed
 *
 */
public class LinkedMap<K, V>
        implements Iterable<Map.Entry<K, V>> {

    /**
     * Listener registered for removal events
     *
     * @param <K> Key type
     * @param <V> Value type
     */
    interface EntryRemovalListener<K, V> {
        /**
         * Called before the node is unlinked, so its prev and next links are still valid during
         * the callback.
         */
        void onRemove(Node<K, V> node);
    }

    /**
     * Abstract iterator using pluggable navigation logic
     *
     * @param <K> Key type
     * @param <V> Value type
     */
    private static abstract class BaseIterator<K, V>
            implements Iterator<Map.Entry<K, V>>, EntryRemovalListener<K, V> {

        /**
         * The current position
         */
        Node<K, V> cursor;

        /**
         * Default constructor
         *
         * @param cursor The current position
         * @param end    The last position
         */
        BaseIterator(Node<K, V> cursor, Node<K, V> end) {
            // cursor is the next node to return and end is the last one, inclusive. Both are fixed
            // at creation, so entries appended later are not visited.
            this.end = end;
            this.cursor = cursor;
        }

        /**
         * The last position
         */
        Node<K, V> end;

        /**
         * Navigation backward
         *
         * @param n The current node
         * @return The previous node
         */
        abstract Node<K, V> retreat(Node<K, V> n);

        /**
         * Navigation forward
         *
         * @param n The current node
         * @return The node to be reached
         */
        abstract Node<K, V> advance(Node<K, V> n);

        /**
         * @return The next node
         */
        private Node<K, V> computeNext() {
            // Returns null once the end node has been returned, or when a removal cleared both
            // points.
            if (cursor == end || end == null)
                return null;
            else
                return advance(cursor);
        }


        @Override
        public void onRemove(Node<K, V> node) {
            // Ensure that both terminal points will not be retained
            if (end == node && node == cursor) {
                cursor = null;
                end = null;
            }

            // The removed end is replaced by its neighbour on the side already walked. This relies
            // on the node's links still being intact.
            if (end == node)
                end = retreat(end);

            // A removed cursor moves on to the following node, or to null if it was also the end.
            if (cursor == node)
                cursor = computeNext();
        }

        @Override
        public Map.Entry<K, V> next() {
            // When the iterator is exhausted this returns null rather than throwing
            // NoSuchElementException.
            Node<K, V> temp = cursor;
            cursor = computeNext();
            return temp;
        }

        @Override
        public boolean hasNext() {
            return cursor != null;
        }
    }

    /**
     * Iterator for traversing entries from the first to the last one.
     */
    static class AscendingIterator<K, V> extends BaseIterator<K, V> {

        /**
         * Constructor
         *
         * @param cursor The current node
         * @param end    The terminal node
         */
        AscendingIterator(Node<K, V> cursor, Node<K, V> end) {
            super(cursor, end);
        }

        @Override
        Node<K, V> retreat(Node<K, V> n) {
            return n.prev;
        }

        @Override
        Node<K, V> advance(Node<K, V> n) {
            return n.next;
        }
    }

    /**
     * Iterator for traversing entries from the last to the first one.
     */
    private static class DescendingIterator<K, V> extends BaseIterator<K, V> {

        /**
         * Constructor
         *
         * @param cursor The current node
         * @param end    The terminal node
         */
        DescendingIterator(Node<K, V> cursor, Node<K, V> end) {
            super(cursor, end);
        }

        @Override
        Node<K, V> retreat(Node<K, V> n) {
            // Directions are swapped, so the end passed in is the head.
            return n.next;
        }

        @Override
        Node<K, V> advance(Node<K, V> n) {
            return n.prev;
        }
    }

    /**
     * Iterator for moving forward from the first node
     */
    private class ForwardIterator
            implements Iterator<Map.Entry<K, V>>, EntryRemovalListener<K, V> {
        /**
         * started means the head has not been returned yet. head and next links are read live, so
         * entries appended during iteration are visited.
         */
        private boolean started = true;
        private Node<K, V> current;

        @Override
        public void onRemove(Node<K, V> node) {
            if (node == current) {
                // Stepping back makes the next call return the node after the removed one. With no
                // previous node, iteration restarts at the current head.
                current = current.prev;
                started = current == null;
            }
        }

        @Override
        public boolean hasNext() {
            if (started)
                return head == null ? false : true;
            else
                return current == null || current.next == null ? false : true;
        }

        @Override
        public Map.Entry<K, V> next() {
            if (started) {
                current = head;
                started = false;
            } else
                current = current != null ? current.next : null;
            return current;
        }
    }

    /**
     * Return an Iterator for traversing this {@link LinkedMap}
     * the way how mappings were placed in it.
     *
     * @return an Iterator over this Dictionary's elements
     */
    public Iterator<Map.Entry<K, V>> iterator() {
        AscendingIterator<K, V> it = new AscendingIterator<>(head, tail);
        // Registered so that remove can adjust it. Weak keys let an abandoned iterator be
        // collected without unregistering it, and the Boolean value is unused.
        iterators.put(it, false);
        return it;
    }

    /**
     * Return an Iterator for traversing this {@link LinkedMap} from last
     * to first entry in it.
     *
     * @return A fresh Iterator over this Dictionary's elements in their
     * reverse order.
     */
    public Iterator<Map.Entry<K, V>> descendingIterator() {
        DescendingIterator<K, V> it = new DescendingIterator<>(tail, head);
        iterators.put(it, false);
        return it;
    }

    /**
     * Return an Iterator for traversing this {@link LinkedMap} the way
     * how mappings were placed in it.
     *
     * @return A fresh Iterator over this Dictionary's elements.
     */
    public ForwardIterator forwardIterator() {
        ForwardIterator it = new ForwardIterator();
        iterators.put(it, false);
        return it;
    }

    /**
     * An helper structure that will keep instances of {@link Iterator}
     * that will be registered with this {@link LinkedMap} in order to be
     * notified when an element is removed.
     */
    private WeakHashMap<EntryRemovalListener<K, V>, Boolean> iterators = new WeakHashMap<>();

    /**
     * Node of this list
     *
     * @param <K> Key type
     * @param <V> Value type
     */
    static class Node<K, V> implements Map.Entry<K, V> {
        /**
         * Keys and values must be non-null, because equals, hashCode and key lookups call methods
         * on them.
         */
        final K key;
        final V value;

        /**
         * Link to the next node
         */
        Node<K, V> next;

        /**
         * Link to the previous node
         */
        Node<K, V> prev;

        /**
         * Constructor
         *
         * @param key   The key
         * @param value The value
         */
        Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Two nodes are equal when both their keys and their values are equal
         *
         * @param o The object to compare with this instance
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof Node<?, ?>)) return false;
            Node<?, ?> rhs = (Node<?, ?>) o;

            return key.equals(rhs.key) && value.equals(rhs.value);
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V v) {
            // Entries cannot be changed. To replace a value, remove the key and put it again,
            // because put never overwrites an existing mapping.
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        /**
         * Offer an hash value derived from
         * the two maintained fields
         */
        @Override
        public int hashCode() {
            // Matches the Map.Entry hash rule when key and value are non-null.
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    /**
     * The first element of the list
     */
    Node<K, V> head;

    /**
     * The last element of this list
     */
    private Node<K, V> tail;

    /**
     * Stats tracking
     */
    private int count = 0;

    /**
     * Constructor
     */
    public LinkedMap() {
    }

    /**
     * Find a node that holds this key
     *
     * @param key The key
     * @return The node or null if not present
     */
    protected Node<K, V> findNode(K key) {
        // Locate the target reference
        Node<K, V> t = head;

        // A linear scan, so put and remove each take time proportional to the size.
        while (t != null && !t.key.equals(key))
            t = t.next;

        return t;
    }

    /**
     * Append the given key/value pair
     *
     * @param key   The key
     * @param value The value associated to the given key
     * @return The node just added
     */
    protected Node<K, V> addLast(K key, V value) {
        // No duplicate check is made here, so callers must ensure the key is absent.
        Node<K, V> node = new Node<>(key, value);
        count++;

        // Place in list
        if (tail == null) {
            tail = head = node;
        } else {
            node.prev = tail;
            tail.next = node;
            tail = node;
        }

        return node;
    }

    /**
     * Add an entry with the given key/value
     *
     * @param key   The key
     * @param value The value associated to the given key
     * @return The value already mapped to the key, in which case nothing
     * is changed, otherwise null
     */
    public V put(K key, V value) {
        // Locate the target reference
        Node<K, V> t = findNode(key);

        // Check whether the desired key is in
        if (t != null) {
            // Should not replace previous entries
            return t.value;
        } else
            // Insert anyway
            addLast(key, value);

        return null;
    }

    /**
     * Remove an entry by its key
     *
     * @param key The key of the entry to be marked for deletion
     * @return The value of the entry removed or null if no entry
     * has been found for the given key
     */
    public V remove(K key) {
        // Retrieve the pointed reference
        Node<K, V> curr = findNode(key);

        if (curr == null)
            return null;

        // Iterators are notified below before relinking, since their onRemove reads the node's
        // neighbours.
        count--;

        // Notify of the removal
        if (!iterators.isEmpty())
            for (EntryRemovalListener<K, V> listener : iterators.keySet())
                listener.onRemove(curr);

        // Get prev and next refs
        Node<K, V> prev = curr.prev;
        Node<K, V> next = curr.next;

        // Relink
        if (prev != null)
            prev.next = next;
        else
            head = next;
        if (curr.next != null)
            curr.next.prev = prev;
        else
            tail = prev;

        // Reset the removed node's links
        curr.next = curr.prev = null;

        return curr.value;
    }

    /**
     * @return The first entry at this {@link LinkedMap}
     */
    public Map.Entry<K, V> getFirst() {
        return head;
    }

    /**
     * @return The last entry at this {@link LinkedMap}
     */
    public Map.Entry<K, V> getLast() {
        return tail;
    }

    /**
     * @return The current number of entries
     */
    public int size() {
        return count;
    }

    /**
     * Offer an hash value
     */
    @Override
    public int hashCode() {
        // Sums the entry hashes independently of order, so maps that are equal under equals always
        // have equal hashes.
        int hash = 0;
        for (Map.Entry<K, V> e : this) hash += e.hashCode();

        return hash;
    }

    /**
     * Diagnostic object equality
     *
     * @param obj The object to compare with this
     * @return True for equality otherwise false
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        else if (!(obj instanceof LinkedMap))
            return false;

        // Order matters, so the same entries in a different order are not equal. Both iterators
        // stay registered with their maps until collected.
        @SuppressWarnings("unchecked")
        LinkedMap<K, V> dic = (LinkedMap<K, V>) obj;

        // Size check anticipated
        if (size() != dic.size())
            return false;

        // Create iterators
        Iterator<Map.Entry<K, V>> i1 = this.iterator();
        Iterator<Map.Entry<K, V>> i2 = dic.iterator();

        while (i1.hasNext() && i2.hasNext()) {
            Map.Entry<K, V> e1 = i1.next();
            Map.Entry<K, V> e2 = i2.next();

            // Compare entries pairwise
            if ((e1 == null && e2 != null) || (e1 != null && !e1.equals(e2)))
                return false;
        }

        // The maps are equal only when both iterators run out together.
        return i1.hasNext() || i2.hasNext() ? false : true;
    }

    @Override
    public String toString() {
        // Produces text such as "[a=1, b=2]".
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        Iterator<Map.Entry<K, V>> i = iterator();
        while (i.hasNext()) {
            sb.append(i.next().toString());
            if (i.hasNext()) sb.append(", ");
        }

        sb.append("]");

        return sb.toString();
    }
}
