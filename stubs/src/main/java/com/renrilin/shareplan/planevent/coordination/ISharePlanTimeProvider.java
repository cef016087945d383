// Stand-in for the vendor's plan-event coordination library, written from its implementer (CPService): the time that plan events are stamped with.
package com.renrilin.shareplan.planevent.coordination;

import java.util.Date;

public interface ISharePlanTimeProvider {

    Date currentTime();

    /**
     * Milliseconds to add to the local clock to agree with the plan's other members.
     */
    long offset();
}
