/* Stand-in of the server's Computer: the identity an agent gives (name, domain, customer, unique value, OS platform). */
package com.me.dc.som.core;

public class Computer {
    private final String computerName;
    private final String domainName;
    private final Long customerId;
    private final String uniqueValue;
    private Integer osPlatform;

    public Computer(String computerName, String domainName, Long customerId, String uniqueValue) {
        this(computerName, domainName, customerId, uniqueValue, null);
    }

    public Computer(String computerName, String domainName, Long customerId, String uniqueValue, Integer osPlatform) {
        this.computerName = computerName;
        this.domainName = domainName;
        this.customerId = customerId;
        this.uniqueValue = uniqueValue;
        this.osPlatform = osPlatform;
    }

    public void setOsPlatForm(int osPlatform) {
        this.osPlatform = osPlatform;
    }

    public String getComputerName() {
        return computerName;
    }

    public String getDomainName() {
        return domainName;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public String getUniqueValue() {
        return uniqueValue;
    }

    public Integer getOsPlatForm() {
        return osPlatform;
    }
}
