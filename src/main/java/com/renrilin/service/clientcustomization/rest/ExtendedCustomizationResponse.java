package com.renrilin.service.clientcustomization.rest;

import com.renrilin.service.clientcustomization.CustomizationTemplate;

/**
 * Customization response that adds the home message hash and whether the home message is dismissible.
 *
 */
public class ExtendedCustomizationResponse extends BasicCustomizationResponse
{

    /**
     * Boxed so it can be unset. Null hashes as 0 and equals only another null.
     */
    private Boolean isHomeMessageDismissible;
    private int homeMessageHash;

    public ExtendedCustomizationResponse()
    {
        super();
    }

    public ExtendedCustomizationResponse(CustomizationTemplate dto)
    {
        // dto must not be null.
        super(dto.getUsernameLabel(), dto.getPasswordLabel(), dto.getBase64HeaderImage(), dto.getBase64AboutScreenImage());
        String homeMessage = dto.getHomeMessage();
        // Only the message's String hash is sent, not its text. A null message gives 0, the same
        // as any message whose hash is 0.
        this.homeMessageHash = homeMessage != null ? homeMessage.hashCode() : 0;
        this.isHomeMessageDismissible = dto.isHomeMessageDismissible();
    }

    public Boolean isHomeMessageDismissible()
    {
        return isHomeMessageDismissible;
    }

    /**
     * There is no setter. The value is 0 unless set by the dto constructor.
     */
    public int getHomeMessageHash()
    {
        return homeMessageHash;
    }

    public void setHomeMessageDismissible(Boolean isHomeMessageDismissible)
    {
        this.isHomeMessageDismissible = isHomeMessageDismissible;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + homeMessageHash;
        result = prime * result + ((isHomeMessageDismissible == null) ? 0 : isHomeMessageDismissible.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ExtendedCustomizationResponse other = (ExtendedCustomizationResponse) obj;
        if (homeMessageHash != other.homeMessageHash) {
            return false;
        }
        if (isHomeMessageDismissible == null) {
            if (other.isHomeMessageDismissible != null) {
                return false;
            }
        } else if (!isHomeMessageDismissible.equals(other.isHomeMessageDismissible)) {
            return false;
        }
        return true;
    }

}
