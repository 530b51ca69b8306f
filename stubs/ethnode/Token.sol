// SPDX-License-Identifier: MIT
// Stand-in for the GDC ERC-20 token the app reads and sends (balanceOf, transfer).
// server.js compiles it and puts its runtime code at the app's GDC address with
// evm_setAccountCode, so there is no constructor state and there are no immutables;
// balances come from mint, which only the stand-in's funding account may call.
pragma solidity 0.8.26;

contract Token {
    string public constant name = "GDC Token";
    string public constant symbol = "GDC";
    uint8 public constant decimals = 18;
    address public constant minter = 0x90F8bf6A479f320ead074411a4B0e7944Ea8c9C1;

    uint256 public totalSupply;
    mapping(address => uint256) public balanceOf;

    event Transfer(address indexed from, address indexed to, uint256 value);

    function transfer(address to, uint256 value) external returns (bool) {
        require(balanceOf[msg.sender] >= value, "balance too low");
        balanceOf[msg.sender] -= value;
        balanceOf[to] += value;
        emit Transfer(msg.sender, to, value);
        return true;
    }

    function mint(address to, uint256 value) external {
        require(msg.sender == minter, "not minter");
        totalSupply += value;
        balanceOf[to] += value;
        emit Transfer(address(0), to, value);
    }
}
