// Stand-in for SectionIndicator of xyz.danoz:recyclerviewfastscroller (the served 0.1.3 is built on the pre-androidx RecyclerView): what the fast scroller tells the section it reached.
package xyz.danoz.recyclerviewfastscroller.sectionindicator;

public interface SectionIndicator<T>
{
	void setSection(T section);
}
