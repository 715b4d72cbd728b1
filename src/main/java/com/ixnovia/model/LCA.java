package com.ixnovia.model;

import java.util.Stack;

/**
 * The Lowest Common Ancestor (LCA) should be located for computing transition
 * sequences purproses.
 *
 * LCA is definde as follows:
 * The lowest common ancestor of the sets of the source states and the target
 * states, where only non-trivial composite states are counted.
 *
 * If the transition is a self-loop then the LCA is drived from the
 * state vertices that this transition enters when it leaves the parent source
 * state.
 *
 * In the case of external or internal transition, LCA is
 * determined based on the set of target states.
 *
 */
public class LCA {
    /**
     * Compute the LCA for the SD.
     * Each SD should contain its container, i.e the parent state
     * which the SD is part of, if this SD is in a CompositeState.
     *
     * @param SDs
     * @return CompositeState
     */
    public static CompositeState getLCA(StateVertex[] SDs) {
        // A single vertex has its own container as its LCA, which is null for a top-level vertex.
        if(SDs.length == 1) // return "parent"
            return SDs[0].getContainer();

        // One stack per vertex, holding its container chain with the root on top.
        Stack[] allSDsTrees = new Stack[SDs.length];

        //create a tree for each source/target
        //state in the model from the current state on each source/target
        //to the root of the model
        for(int i  = 0; i < allSDsTrees.length; i++) {
            Stack curr = new Stack();
            StateVertex temp = SDs[i];
            while(temp != null) {
                curr.push(temp);
                temp = temp.getContainer();
            }
            allSDsTrees[i] = curr;
        }

        // Each pass pops one level from every stack and compares the ids; the loop stops at the
        // first level where the stacks differ.
        boolean equal;
        StateVertex lastv = null;
        //intersect the trees to find the last common vertex
        do {
            equal = true;
            // A stack running empty means every level so far matched, so the last matched vertex
            // is the deepest shared one and its container is returned.
            for(int i = 0 ; i < allSDsTrees.length ; i ++)
                if(allSDsTrees[i].isEmpty())
                    return lastv.getContainer();
            lastv = null;
            for(int i = 0 ; i < allSDsTrees.length ; i ++) {
                // If a vertex is itself an ancestor of another, its stack empties first; this is
                // handled before popping.
                StateVertex v = (StateVertex)allSDsTrees[i].pop();
                if(lastv != null && equal) {
                    // Ids are compared rather than object references, so different instances of
                    // the same vertex match.
                    equal = lastv.getId().equals(v.getId());
                    if(!equal)
                        break;
                }
                lastv = v;
            }
        } while(equal);

        // lastv holds the vertex where the paths diverged, so its container is the deepest shared
        // ancestor. Example: A/B/x and A/C/y differ at B and C, so B's container, A, is returned.
        return lastv.getContainer();
    }    
}
